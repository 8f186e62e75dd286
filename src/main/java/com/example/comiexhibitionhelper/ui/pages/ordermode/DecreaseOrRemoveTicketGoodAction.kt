/*
 * Decrements the captured ticket entry's number by one, removing the entry instead when the number
 * is 1 or less.
 */
package com.example.comiexhibitionhelper.ui.pages.ordermode

import com.example.comiexhibitionhelper.data.model.Good
import com.example.comiexhibitionhelper.data.model.TicketGood
import com.example.comiexhibitionhelper.data.model.TicketsModel

class DecreaseOrRemoveTicketGoodAction(
    private val ticketGood: TicketGood?,
    private val ticketsViewModel: TicketsModel
) : Function1<Good, Unit> {
    /**
     * The Good argument is unused; a null captured TicketGood makes the call a no-op.
     */
    override fun invoke(good: Good) {
        ticketGood?.also { tg ->
            if (tg.number > 1) {
                ticketsViewModel.updateTicketGoodNumber(tg, tg.number - 1 )
            } else {
                ticketsViewModel.removeTicketGood(tg)
            }
        }
    }
}
