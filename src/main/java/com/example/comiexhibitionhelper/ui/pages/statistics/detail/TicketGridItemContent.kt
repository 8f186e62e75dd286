/*
 * Renders the grid cell at an index as StatisticsDetailListItem for the TicketGood stored there;
 * the scope argument is not used.
 */
package com.example.comiexhibitionhelper.ui.pages.statistics.detail

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import com.example.comiexhibitionhelper.data.model.TicketGood

internal class TicketGridItemContent(
    private val items: List<Any?>
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope, index: Int) {
        // A null entry or one that is not a TicketGood makes this cast throw.
        val ticketGood = items[index] as TicketGood
        StatisticsDetailListItem(ticketGood)
    }
}
