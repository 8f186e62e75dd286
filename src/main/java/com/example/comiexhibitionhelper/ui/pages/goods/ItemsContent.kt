/*
 * Draws one grid cell by index: the element at that position is cast to Discount and shown as a
 * DiscountManageListItem with the shared discountVM and onEdit, with no spacers around it.
 */
package com.example.comiexhibitionhelper.ui.pages.goods

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

import com.example.comiexhibitionhelper.data.model.Discount
import com.example.comiexhibitionhelper.data.model.DiscountVM

/**
 * Grid cell content: shows the discount at the given index.
 */
class ItemsContent(
    private val items: List<Any>,
    private val discountVM: DiscountVM,
    private val onEdit: (Discount) -> Unit
) {
    @Composable
    operator fun invoke(
        lazyGridItemScope: LazyGridItemScope,
        index: Int
    ) {
        // Any element that is not a Discount throws ClassCastException here.
        val discount = items[index] as Discount
        DiscountManageListItem(
            discount = discount,
            discountVM = discountVM,
            onEdit = onEdit
        )
    }
}
