/*
 * Renders one order-mode grid cell per index. The class reads the current ticket list from a
 * Compose State and passes the good at that index to GoodGridItem. GoodGridItem looks up the
 * good's ticket entry by id, builds remembered click and +/- actions, and passes them to
 * GoodListItem.
 */
package com.example.comiexhibitionhelper.ui.pages.ordermode

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import com.example.comiexhibitionhelper.data.model.Good
import com.example.comiexhibitionhelper.data.model.TicketGood
import com.example.comiexhibitionhelper.data.model.TicketsModel
import com.example.comiexhibitionhelper.ui.pages.tickets.GoodListItem

/**
 * Grid item body invoked per index.
 */
class GoodGridItemContent(
    private val items: List<Good>,
    private val layout: String,
    private val ticketsViewModel: TicketsModel,
    private val ticketGoodListDelegate: State<List<TicketGood>>
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // Reading .value here subscribes the cell to the state, so it recomposes when the ticket
        // list changes; index must lie within items.
        GoodGridItem(items[index], layout, ticketsViewModel, ticketGoodListDelegate.value)
    }
}

/**
 * One good of the order-mode grid: the goods row with the order-mode +/- controls.
 */
@Composable
fun GoodGridItem(
    good: Good,
    layout: String,
    ticketViewModel: TicketsModel,
    ticketGoods: List<TicketGood>,
) {
    // Ticket entry for this good, if one exists
    val ticketGood: TicketGood? = ticketGoods.find { it.goodId == good.id }

    // Keyed on good so a reused cell never keeps an action bound to a previous good.
    val onItemClick = remember(ticketViewModel, good) { SetLastModifyGoodIdAction(ticketViewModel, good) }
    val addTicketGood = remember(ticketViewModel) { AddTicketGoodAction(ticketViewModel) }
    // Keyed on ticketGood so the decrease action is rebuilt whenever this good's entry appears,
    // changes or is gone.
    val minusTicketGood = remember(ticketGood, ticketViewModel) {
        DecreaseOrRemoveTicketGoodAction(ticketGood, ticketViewModel)
    }

    GoodListItem(good, layout, ticketGood, onItemClick, addTicketGood, minusTicketGood, true)
}
