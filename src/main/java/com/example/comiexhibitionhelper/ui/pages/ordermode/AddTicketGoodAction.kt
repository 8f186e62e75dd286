/*
 * Turns TicketsModel.addTicketGood into a function object; each call forwards the given Good to
 * the model unchanged.
 */
package com.example.comiexhibitionhelper.ui.pages.ordermode

import com.example.comiexhibitionhelper.data.model.Good
import com.example.comiexhibitionhelper.data.model.TicketsModel

class AddTicketGoodAction(private val ticketsViewModel: TicketsModel) :
    Function1<Good, Unit> {
    override fun invoke(good: Good) {
        ticketsViewModel.addTicketGood(good)
    }
}
