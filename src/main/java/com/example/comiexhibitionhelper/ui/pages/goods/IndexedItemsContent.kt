/*
 * Renders one lazy-list row by index: the element at that position is cast to Discount and drawn
 * as a DiscountManageListItem, built through DiscountManageListItemLambda, inside
 * LazyColumnSpacers, which also receive the index.
 */
package com.example.comiexhibitionhelper.ui.pages.goods

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.example.comiexhibitionhelper.data.model.Discount
import com.example.comiexhibitionhelper.data.model.DiscountVM
import com.example.comiexhibitionhelper.ui.components.LazyColumnSpacers

/**
 * List row content: shows the discount at the given index wrapped in spacers.
 */
class IndexedItemsContent(
    private val items: List<Any>,
    private val discountVM: DiscountVM,
    private val onEdit: (Discount) -> Unit
) {
    @Composable
    operator fun invoke(
        lazyItemScope: LazyItemScope,
        index: Int
    ) {
        val item = items[index]
        // Every element in items must be a Discount, or this cast throws ClassCastException.
        val discount = item as Discount
        LazyColumnSpacers(
            index = index,
            content = {
                DiscountManageListItemLambda(
                    discount = discount,
                    discountVM = discountVM,
                    onEdit = onEdit
                )()
            }
        )
    }
}
