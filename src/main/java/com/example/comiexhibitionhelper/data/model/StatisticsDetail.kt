/*
 * Holds one ticket for the detail page, with its goods lines and gifts each in its own flow.
 * setTicket takes a ticket already at hand, and getTicketGoodList loads it again from the server
 * or the local database. addTicketGood writes a new line and the raised total, then reloads. All
 * three end in setLoaded, so the three flows always describe the same ticket.
 */
package com.example.comiexhibitionhelper.data.model

import androidx.lifecycle.ViewModel
import androidx.room.withTransaction
import com.drake.net.Get
import com.drake.net.Post
import com.drake.net.Put
import com.drake.net.netJson
import com.drake.net.scope.AndroidScope
import com.example.comiexhibitionhelper.service.smartRequest
import com.example.comiexhibitionhelper.ui.pages.statistics.openTicketGoodList
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import com.example.comiexhibitionhelper.data.model.room.TicketGood as RoomTicketGood

/**
 * The ticket that the detail page (Routes.StatisticsDetail) shows, with its goods lines and gifts
 * as last loaded.
 */
class StatisticsDetail : ViewModel() {
    private val _ticket = MutableStateFlow<Ticket?>(null)
    val ticket = _ticket.asStateFlow()

    private val _ticketGoodList = MutableStateFlow(listOf<TicketGood>())
    val ticketGoodList = _ticketGoodList.asStateFlow()

    private val _discountTicketGoodList = MutableStateFlow(listOf<DiscountTicketGood>())
    val discountTicketGoodList = _discountTicketGoodList.asStateFlow()

    private fun db() = GlobalStore.db.value

    /**
     * Gifts may be null on a ticket; the list then shows none.
     */
    private fun setLoaded(ticket: Ticket) {
        _ticket.value = ticket
        _ticketGoodList.value = ticket.ticketGoods
        _discountTicketGoodList.value = ticket.discountTicketGoods.orEmpty()
    }

    fun setTicket(ticket: Ticket, onSuccess: () -> Unit = {}) {
        setLoaded(ticket)
        onSuccess()
    }

    /** Loads the ticket's goods, then opens the detail page. */
    fun getData(context: AppUIContext) = openTicketGoodList(this, context)

    /** Loads the ticket again, with its goods lines and gifts. */
    fun getTicketGoodList(onSuccess: () -> Unit = {}): AndroidScope {
        // The ticket is read once up front. With none held, nothing is fetched, but onSuccess
        // still runs.
        val ticket = _ticket.value
        return smartRequest({
            if (ticket != null) setLoaded(Get<Ticket>("tickets/${ticket.id}").await())
            onSuccess()
        }, {
            // Reads every ticket with its goods and gifts and picks this one. Only total, remark,
            // lines and gifts are refreshed; the rest of the held ticket stays as it was.
            val row = db()?.ticketDao()?.findAllWithGoodsAndDiscounts()?.find { it.ticket.id == ticket?.id }
            if (ticket != null && row != null) {
                setLoaded(ticket.copy(
                    total = row.ticket.total,
                    remark = row.ticket.remark,
                    ticketGoods = row.ticketGoods.map {
                        TicketGood(it.ticketGood.id, null, ticket.id, it.ticketGood.number, it.good.toModel(), it.ticketGood.goodId, it.ticketGood.remark)
                    },
                    discountTicketGoods = row.discountTicketGoods.map {
                        DiscountTicketGood(it.discountTicketGood.id, null, ticket.id, it.discountTicketGood.number,
                            it.good.toModel(), it.discountTicketGood.goodId, it.discountTicketGood.discountId, it.discountTicketGood.remark)
                    },
                ))
            }
            onSuccess()
        })
    }

    /**
     * Adds [number] of [good] to the ticket as a new line; the ticket's total grows by their price.
     * [onSuccess] gets the ticket as loaded again.
     */
    fun addTicketGood(good: Good, number: Int, onSuccess: (Ticket) -> Unit = {}): AndroidScope {
        val ticket = _ticket.value
        // Worked out before the request from the held total: 30.0 plus 2 at 5.0 gives 40.0. The
        // reduction is not touched.
        val total = (ticket?.total ?: 0.0) + good.price * number
        return smartRequest({
            // With no ticket held, nothing is written and onSuccess does not run.
            if (ticket == null) return@smartRequest
            Post<TicketGood>("ticketGoods") {
                body = netJson.encodeToString(TicketGood.serializer(), TicketGood(ticketId = ticket.id, number = number, good = good, goodId = good.id))
                    .toRequestBody(JSON)
            }.await()
            // Only the total field is sent.
            Put<Ticket>("tickets/${ticket.id}") {
                body = buildJsonObject { put("total", total) }.toString().toRequestBody(JSON)
            }.await()
            // onSuccess gets the ticket as reloaded, not the one held before.
            getTicketGoodList { _ticket.value?.let(onSuccess) }
        }, {
            val db = db() ?: return@smartRequest
            if (ticket == null) return@smartRequest
            // The line and the new total are written together or not at all.
            db.withTransaction {
                val ticketDao = db.ticketDao()
                ticketDao.connectTicketGoods(RoomTicketGood(null, ticket.id, number, good.id))
                ticketDao.findAllTickets().find { it.id == ticket.id }?.let { ticketDao.updateTicket(it.copy(total = total)) }
            }
            getTicketGoodList { _ticket.value?.let(onSuccess) }
        })
    }

    /**
     * Media type for the JSON request bodies.
     */
    private companion object {
        val JSON = "application/json; charset=utf-8".toMediaType()
    }
}
