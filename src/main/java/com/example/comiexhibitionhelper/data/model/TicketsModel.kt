/*
 * Builds the sale on the order page before it is saved. Every change to the cart goes through
 * setLines, which asks the DiscountVM handed in by setDiscountVM for the gifts and the reduction.
 * Plain goods also move their count in stockCacheMap. saveTicket turns the cart into a ticket on
 * the server or in the local database, then resets the cart. Tags and the tag filter are kept here
 * too, and findAllTickets reads every ticket of the group from either store.
 */
package com.example.comiexhibitionhelper.data.model

import androidx.compose.foundation.lazy.LazyListState
import androidx.lifecycle.ViewModel
import androidx.room.withTransaction
import com.drake.net.Get
import com.drake.net.Post
import com.drake.net.netJson
import com.drake.net.scope.AndroidScope
import com.example.comiexhibitionhelper.service.smartRequest
import com.example.comiexhibitionhelper.service.watch
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import com.example.comiexhibitionhelper.data.model.room.DiscountTicketGood as RoomDiscountTicketGood
import com.example.comiexhibitionhelper.data.model.room.Ticket as RoomTicket
import com.example.comiexhibitionhelper.data.model.room.TicketGood as RoomTicketGood

/**
 * The sale in progress: its lines (the cart), the gifts and reduction its discounts give, the tag
 * filter, and what the cart takes from each good's stock (stockCacheMap; a set good's lines count
 * on its parts, which the callers add).
 */
class TicketsModel : ViewModel() {
    /**
     * One line per good; lines are matched by goodId, since cart lines have no ids yet.
     */
    private val _ticketGoodList = MutableStateFlow(listOf<TicketGood>())
    val ticketGoodList = _ticketGoodList.asStateFlow()

    private val _discountTicketGoods = MutableStateFlow(listOf<DiscountTicketGood>())
    val discountTicketGoods = _discountTicketGoods.asStateFlow()

    private val _reductionPrice = MutableStateFlow<Double?>(null)
    val reductionPrice = _reductionPrice.asStateFlow()

    private val _tagList = MutableStateFlow(listOf<Tag>())
    val tagList = _tagList.asStateFlow()
    val fullTagList = _tagList.asStateFlow()

    private val _selectedTagList = MutableStateFlow(listOf<Tag>())
    val selectedTagList = _selectedTagList.asStateFlow()

    private val _multipleTags = MutableStateFlow(false)
    val multipleTags = _multipleTags.asStateFlow()

    val tagListState = LazyListState()

    /**
     * Good id to the pieces the cart takes from it; for example, 2 of good 5 in the cart map 5 to
     * 2.
     */
    private val _stockCacheMap = MutableStateFlow(mapOf<Int, Int>())
    val stockCacheMap = _stockCacheMap.asStateFlow()

    /**
     * Written only through setTempStock; clearStock empties it, but reset does not.
     */
    private val _tempStockMap = MutableStateFlow(mapOf<Int, Int>())
    val tempStockMap = _tempStockMap.asStateFlow()

    /** The good the customer touched last (order mode). */
    var lastModifyGoodId: Int = -1

    /**
     * Null until setDiscountVM; until then the cart has no gifts and no reduction.
     */
    private var discountVM: DiscountVM? = null

    /**
     * Tags load at once and again on a new remote address; a switch of database type empties the
     * cart.
     */
    init {
        getTagList()
        watch(GlobalStore.remoteDatabaseAddress) { _, _ -> getTagList() }
        watch(GlobalStore.databaseType) { _, _ -> reset() }
    }

    private fun db() = GlobalStore.db.value

    fun setDiscountVM(vm: DiscountVM) {
        discountVM = vm
        // Recomputes at once, so a cart built before the view model arrived gets its discounts.
        applyDiscounts()
    }

    /**
     * Each cart change passes through here, so the gifts and the reduction always follow the
     * lines.
     */
    private fun setLines(lines: List<TicketGood>) {
        _ticketGoodList.value = lines
        applyDiscounts()
    }

    private fun applyDiscounts() {
        val result = discountVM?.calculateDiscounts(_ticketGoodList.value)
        _discountTicketGoods.value = result?.discountTicketGoods ?: listOf()
        _reductionPrice.value = result?.reductionPrice
    }

    /** A plain good's own lines count on its stock; a set good's are added on its parts by callers. */
    private fun countOnStock(good: Good, diff: Int) {
        // Set goods are skipped here, and callers add them on the parts. Example: 2 of good 5 held
        // and diff 1 make 3.
        if (good.setIds.isNullOrEmpty()) setStockCache(good.id, (_stockCacheMap.value[good.id] ?: 0) + diff)
    }

    /**
     * A second tap on the same good raises its line from 1 to 2 instead of adding a line.
     */
    fun addTicketGood(good: Good) {
        val line = _ticketGoodList.value.find { it.goodId == good.id }
        setLines(
            if (line == null) _ticketGoodList.value + TicketGood(number = 1, good = good, goodId = good.id)
            else _ticketGoodList.value.map { if (it.goodId == good.id) it.copy(number = it.number + 1) else it }
        )
        countOnStock(good, 1)
    }

    fun updateTicketGoodNumber(ticketGood: TicketGood, number: Int) {
        // A good not in the cart is ignored. The stock count moves by the difference: going from 2
        // to 5 adds 3.
        val old = _ticketGoodList.value.find { it.goodId == ticketGood.goodId }?.number ?: return
        setLines(_ticketGoodList.value.map { if (it.goodId == ticketGood.goodId) it.copy(number = number) else it })
        countOnStock(ticketGood.good, number - old)
    }

    fun removeTicketGood(ticketGood: TicketGood) {
        // The whole number goes back: removing a line of 4 takes 4 off the stock count.
        val old = _ticketGoodList.value.find { it.goodId == ticketGood.goodId }?.number ?: return
        setLines(_ticketGoodList.value.filter { it.goodId != ticketGood.goodId })
        countOnStock(ticketGood.good, -old)
    }

    fun setTempStock(id: Int, stock: Int) {
        // Writes only on change, so an unchanged value makes no new map.
        if (_tempStockMap.value[id] != stock) _tempStockMap.value += id to stock
    }

    fun setStockCache(id: Int, number: Int) {
        // Overwrites the count rather than adding to it.
        _stockCacheMap.value += id to number
    }

    fun clearStock() {
        _stockCacheMap.value = mapOf()
        _tempStockMap.value = mapOf()
    }

    /** Empties the cart, and what it took from the stock. */
    fun reset() {
        // The empty cart also clears the gifts and the reduction through setLines; tempStockMap
        // stays.
        setLines(listOf())
        _stockCacheMap.value = mapOf()
    }

    fun getTagList(): AndroidScope = smartRequest({
        _tagList.value = Get<List<Tag>>("tags").await()
    }, {
        // The local database keeps no tags.
        _tagList.value = listOf()
    })

    /**
     * Turning multi-select off keeps only the most recent tag.
     */
    fun switchMultipleTags() {
        _multipleTags.value = !_multipleTags.value
        if (!_multipleTags.value) _selectedTagList.value = _selectedTagList.value.takeLast(1)
    }

    fun addSelectTagList(tag: Tag) {
        // In single mode a new tag replaces the selection.
        _selectedTagList.value = if (_multipleTags.value) _selectedTagList.value + tag else listOf(tag)
    }

    fun cancelSelectTagList(uuid: String?) {
        // Drops every selected tag with that uuid, a null uuid included.
        _selectedTagList.value = _selectedTagList.value.filter { it.uuid != uuid }
    }

    /**
     * Saves the cart as a ticket with its gifts: its total is the lines' sum less the reduction.
     * The cart is emptied; [onSuccess] gets the new ticket's id and the ticket.
     */
    fun saveTicket(onSuccess: (Int, Ticket?) -> Unit): AndroidScope {
        val lines = _ticketGoodList.value
        val gifts = _discountTicketGoods.value
        val reduction = _reductionPrice.value
        // Example: 2 at 5.0 and 1 at 12.0, with a reduction of 2.0, give 20.0. The cart is read
        // before the request, so later taps do not change this ticket.
        val total = lines.sumOf { it.good.price * it.number } - (reduction ?: 0.0)
        val ticket = Ticket(
            id = 0, groupId = GlobalStore.groupId.value, total = total, ticketGoods = lines,
            createTime = Instant.now().toString(), uuid = UUID.randomUUID().toString(),
            reductionPrice = reduction, discountTicketGoods = gifts,
        )
        return smartRequest({
            // The server's answer, with its id, goes to onSuccess.
            val saved = Post<Ticket>("tickets") {
                body = netJson.encodeToString(Ticket.serializer(), ticket)
                    .toRequestBody("application/json; charset=utf-8".toMediaType())
            }.await()
            reset()
            onSuccess(saved.id, saved)
        }, {
            // With no database open, nothing is saved and the cart stays.
            val db = db() ?: return@smartRequest
            // The ticket, lines and gifts are written in one transaction, so a failure leaves no
            // half-written ticket; lines and gifts take the new ticket's id.
            val id = db.withTransaction {
                val id = db.ticketDao().createTicket(
                    RoomTicket(null, ticket.groupId, total, ticket.createTime, null, null, ticket.uuid, reduction)
                ).toInt()
                db.ticketDao().connectTicketGoods(*lines.map {
                    RoomTicketGood(null, id, it.number, it.goodId, it.remark)
                }.toTypedArray())
                db.ticketDao().connectDiscountTicketGoods(*gifts.map {
                    RoomDiscountTicketGood(null, id, it.number, it.goodId, it.discountId, it.remark)
                }.toTypedArray())
                id
            }
            reset()
            // The ticket handed back has the new id, but its lines and gifts still lack their row
            // ids.
            onSuccess(id, ticket.copy(id = id))
        })
    }

    fun getTicketById(id: Int, onSuccess: (Ticket) -> Unit): AndroidScope = smartRequest({
        onSuccess(Get<Ticket>("tickets/$id").await())
    }, {
        // When the id is not found, onSuccess never runs.
        findAllTickets().find { it.id == id }?.let(onSuccess)
    })

    /** Every ticket of the group with its lines and gifts. */
    suspend fun findAllTickets(): List<Ticket> {
        // Checks the store type itself, since this function must return the list rather than fill
        // a flow.
        if (GlobalStore.databaseType.value == com.example.comiexhibitionhelper.service.DatabaseType.Remote.value) {
            // Get needs a coroutine scope, which coroutineScope supplies.
            return kotlinx.coroutines.coroutineScope { Get<List<Ticket>>("tickets").await() }
        }
        // A ticket row without a group falls back to the current group; with no database open the
        // result is empty.
        return db()?.ticketDao()?.findAllWithGoodsAndDiscounts()?.map { row ->
            Ticket(
                id = row.ticket.id!!, groupId = row.ticket.groupId ?: GlobalStore.groupId.value,
                total = row.ticket.total, createTime = row.ticket.createTime, remark = row.ticket.remark,
                customId = row.ticket.customId, uuid = row.ticket.uuid, reductionPrice = row.ticket.reductionPrice,
                ticketGoods = row.ticketGoods.map {
                    // ticket is left null so that the line and the ticket do not nest.
                    TicketGood(it.ticketGood.id, null, it.ticketGood.ticketId, it.ticketGood.number, it.good.toModel(), it.ticketGood.goodId, it.ticketGood.remark)
                },
                discountTicketGoods = row.discountTicketGoods.map {
                    DiscountTicketGood(it.discountTicketGood.id, null, it.discountTicketGood.ticketId, it.discountTicketGood.number,
                        it.good.toModel(), it.discountTicketGood.goodId, it.discountTicketGood.discountId, it.discountTicketGood.remark)
                },
            )
        } ?: listOf()
    }
}
