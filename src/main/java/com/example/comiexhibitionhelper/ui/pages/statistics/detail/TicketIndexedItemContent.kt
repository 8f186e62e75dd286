/*
 * Renders one lazy column row by drawing the TicketGood at the index as StatisticsDetailListItem
 * inside LazyColumnSpacers.
 */
package com.example.comiexhibitionhelper.ui.pages.statistics.detail

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.example.comiexhibitionhelper.data.model.TicketGood
import com.example.comiexhibitionhelper.ui.components.LazyColumnSpacers

internal class TicketIndexedItemContent(
    private val items: List<Any?>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val ticketGood = items[index] as TicketGood
        // The row's index goes to LazyColumnSpacers along with its content; a non-TicketGood entry
        // has already failed the cast above.
        LazyColumnSpacers(index) {
            StatisticsDetailListItem(ticketGood)
        }
    }
}
