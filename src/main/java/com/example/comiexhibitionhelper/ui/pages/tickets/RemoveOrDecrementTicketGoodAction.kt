/*
 * Decrement callback for a cart row: a number above 1 drops by one through updateTicketGoodNumber,
 * while 1 or less removes the line. For example, 3 becomes 2, and 1 is removed.
 */
package com.example.comiexhibitionhelper.ui.pages.tickets

import com.example.comiexhibitionhelper.data.model.TicketGood
import com.example.comiexhibitionhelper.data.model.TicketsModel

internal class RemoveOrDecrementTicketGoodAction(
    val ticketGood: TicketGood,
    val ticketsViewModel: TicketsModel
) : () -> Unit {
    override operator fun invoke() {
        updateOrRemove()
    }

    private fun updateOrRemove() {
        if (ticketGood.number > 1) {
            ticketsViewModel.updateTicketGoodNumber(ticketGood, ticketGood.number - 1)
        } else {
            ticketsViewModel.removeTicketGood(ticketGood)
        }
    }
}
