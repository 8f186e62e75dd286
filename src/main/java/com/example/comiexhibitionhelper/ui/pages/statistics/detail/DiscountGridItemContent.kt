/*
 * Renders the grid cell at an index by reading the entry from items and drawing
 * DiscountTicketGoodDetailItem for it; the scope argument is not used.
 */
package com.example.comiexhibitionhelper.ui.pages.statistics.detail

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import com.example.comiexhibitionhelper.data.model.DiscountTicketGood

internal class DiscountGridItemContent(
    private val items: List<Any?>
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope, index: Int) {
        val discountGood = items[index]
        // The cast throws ClassCastException unless the entry is a DiscountTicketGood, so items
        // must hold only that type.
        DiscountTicketGoodDetailItem(discountGood as DiscountTicketGood)
    }
}
