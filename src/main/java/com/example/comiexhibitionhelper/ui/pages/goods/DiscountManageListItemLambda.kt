package com.example.comiexhibitionhelper.ui.pages.goods

import androidx.compose.runtime.Composable

import com.example.comiexhibitionhelper.data.model.Discount
import com.example.comiexhibitionhelper.data.model.DiscountVM

/**
 * Content of a single spaced row: shows the list item for one discount.
 */
internal class DiscountManageListItemLambda(
    private val discount: Discount,
    private val discountVM: DiscountVM,
    private val onEdit: (Discount) -> Unit
) {
    /**
     * Calling the instance with () draws the row, using the discount, view model and edit callback
     * fixed at construction.
     */
    @Composable
    operator fun invoke() = DiscountManageListItem(discount, discountVM, onEdit)
}
