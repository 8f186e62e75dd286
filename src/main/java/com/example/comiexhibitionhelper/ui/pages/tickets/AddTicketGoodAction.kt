/*
 * Callback that passes the captured TicketGood's good to the model's addTicketGood;
 * CartItemContent remembers one per row as onIncrement.
 */
package com.example.comiexhibitionhelper.ui.pages.tickets

import com.example.comiexhibitionhelper.data.model.TicketGood
import com.example.comiexhibitionhelper.data.model.TicketsModel

internal class AddTicketGoodAction(
    val ticketsViewModel: TicketsModel,
    val ticketGood: TicketGood
) : () -> Unit {
    override operator fun invoke() {
        addGood()
    }

    private fun addGood() {
        ticketsViewModel.addTicketGood(ticketGood.good)
    }
}
