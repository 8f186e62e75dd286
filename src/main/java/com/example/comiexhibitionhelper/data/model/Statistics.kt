/*
 * Keeps the ticket list for the statistics screen and serves it from one of two sources through
 * smartRequest: a remote HTTP API block and a local Room block. Loads fill the private _ticketList
 * flow. Deletes and remark edits first change the server or the database, then patch that list in
 * memory rather than reloading it. Watchers on GlobalStore clear the list, and reload it where a
 * source is still usable, whenever the server address, the Room database or the database type
 * changes. Sort direction, sort key and selected tab are plain StateFlows that the UI reads.
 */
package com.example.comiexhibitionhelper.data.model

import androidx.compose.foundation.lazy.LazyListState
import androidx.lifecycle.ViewModel
import androidx.room.withTransaction
import com.drake.net.Delete
import com.drake.net.Get
import com.drake.net.Put
import com.drake.net.scope.AndroidScope
import com.example.comiexhibitionhelper.data.model.room.TicketOnlyUUID
import com.example.comiexhibitionhelper.service.AppDatabase
import com.example.comiexhibitionhelper.service.smartRequest
import com.example.comiexhibitionhelper.service.watch
import com.example.comiexhibitionhelper.ui.pages.statistics.TicketsSort
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import com.example.comiexhibitionhelper.data.model.room.Ticket as RoomTicket

class Statistics : ViewModel() {

  init {
    getTicketList()
    // A new server address always empties the list, but it reloads only when the address is
    // non-empty.
    watch(GlobalStore.remoteDatabaseAddress){ newValue, _ ->
      clearTicketList()
      if (newValue.isNotEmpty()) {
        getTicketList()
      }
    }
    // Swapping the Room database reloads at once. A change of databaseType only clears the list
    // and leaves the reload to the caller.
    watch(GlobalStore.db){ _, _ ->
      clearTicketList()
      getTicketList()
    }
    watch(GlobalStore.databaseType){ _, _ ->
      clearTicketList()
    }
  }

  /**
   * Only this class writes the list; the UI sees it through the read-only ticketList.
   */
  private val _ticketList = MutableStateFlow<List<Ticket>>(emptyList())
  val ticketList = _ticketList.asStateFlow()

  fun clearTicketList() {
    _ticketList.value = listOf()
  }


  /**
   * Held in the ViewModel, so the scroll position lasts as long as the ViewModel rather than a
   * single composition.
   */
  val ticketListState: LazyListState = LazyListState()

  fun getTicketList(onSuccess: () -> Unit = {}) : AndroidScope {
    return smartRequest(
      // remote database
      {
        // The server response replaces the whole list.
        val res = Get<List<Ticket>>("tickets").await()
        _ticketList.value = res
        onSuccess()
      },
      // local database: map room entities to the shared models
      {
        // If there is no database or the DAO yields null, the chain stops here: the list stays as
        // it was and onSuccess is not called. Each `as Int` cast throws if a Room id is null.
        GlobalStore.db.value?.ticketDao()?.findAllWithGoodsAndDiscounts()?.let { tickets ->
          _ticketList.value = tickets.map {
            // The groupId comes from GlobalStore, not from the row, so every mapped ticket and
            // good carries the current group.
            Ticket(
              id = it.ticket.id as Int,
              null,
              groupId = GlobalStore.groupId.value,
              total = it.ticket.total,
              ticketGoods = it.ticketGoods.map { ticketGood ->
                TicketGood(
                  id = ticketGood.ticketGood.id,
                  null,
                  ticketId = it.ticket.id,
                  number = ticketGood.ticketGood.number,
                  good = Good(
                    id = ticketGood.ticketGood.goodId,
                    null,
                    groupId = GlobalStore.groupId.value,
                    name = ticketGood.good.name,
                    price = ticketGood.good.price,
                    img = ticketGood.good.img,
                    setIds = ticketGood.good.setIds,
                    uuid = ticketGood.good.uuid
                  ),
                  goodId = ticketGood.ticketGood.goodId,
                  remark = ticketGood.ticketGood.remark
                )
              },
              createTime = it.ticket.createTime,
              remark = it.ticket.remark,
              customId = it.ticket.customId,
              uuid = it.ticket.uuid,
              reductionPrice = it.ticket.reductionPrice,
              discountTicketGoods = it.discountTicketGoods.map { discountTicketGood ->
                DiscountTicketGood(
                  id = discountTicketGood.discountTicketGood.id,
                  null,
                  ticketId = it.ticket.id,
                  number = discountTicketGood.discountTicketGood.number,
                  good = Good(
                    id = discountTicketGood.discountTicketGood.goodId,
                    null,
                    groupId = GlobalStore.groupId.value,
                    name = discountTicketGood.good.name,
                    price = discountTicketGood.good.price,
                    img = discountTicketGood.good.img,
                    setIds = discountTicketGood.good.setIds,
                    uuid = discountTicketGood.good.uuid
                  ),
                  goodId = discountTicketGood.discountTicketGood.goodId,
                  discountId = discountTicketGood.discountTicketGood.discountId,
                  remark = discountTicketGood.discountTicketGood.remark
                )
              }
            )
          }
        }?.let {
          // Reached only when the first let ran, that is, after the list was replaced.
          onSuccess()
        }
      }
    )
  }

  /**
   * Deletes the ticket with its gift lines; its goods lines are left to onSuccess (GoodsModel
   * deleteTicketGood), which also gives set goods their cost back.
   */
  fun deleteTicket(id: Int, onSuccess: () -> Unit = {}) : AndroidScope {
    return smartRequest(
      {
        Delete<JsonObject>("tickets/$id").await()
        // Removing the ticket locally avoids a second request to refresh the list.
        _ticketList.value = _ticketList.value.filter { it.id != id }
        onSuccess()
      },
      {
        // With no database, the block returns early, so neither the list nor onSuccess is touched.
        val db = GlobalStore.db.value ?: return@smartRequest
        // The transaction removes the discount lines and the ticket together, or neither of them.
        db.withTransaction {
          val ticketDao = db.ticketDao()
          // All discount lines are loaded and then filtered in memory by ticketId.
          ticketDao.deleteDiscountTicketGoods(
            *ticketDao.findAllDiscountTicketGoods().filter { it.ticketId == id }.toTypedArray()
          )
          // Room's delete matches rows by primary key, so only the id in this placeholder entity
          // matters.
          ticketDao.deleteTicket(RoomTicket(id = id, groupId = null, total = 0.0, createTime = ""))
        }
        _ticketList.value = _ticketList.value.filter { it.id != id }
        onSuccess()
      }
    )
  }

  /**
   * Does nothing when no ticket has this id.
   */
  fun updateTicketTotalAndNumber(id: Int, total: Double, ticketGoods: List<TicketGood>) {
    val tempList = _ticketList.value.toMutableList()
    val ticket = tempList.firstOrNull { it.id == id }
    if (ticket != null) {
      val index = tempList.indexOf(ticket)
      // The ticket is copied before the assignments so the old list keeps its element unchanged.
      // The new list then differs by equals and the StateFlow emits. For example, changing total
      // from 10.0 to 12.0 on a ticket without the copy would also change the old list, and the
      // flow could treat the new list as equal.
      tempList[index] = ticket.copy()
      tempList[index].total = total
      tempList[index].ticketGoods = ticketGoods
      _ticketList.value = tempList
    }

  }

  /**
   * Starts true and is flipped only by switchIncrease.
   */
  private val _increase = MutableStateFlow(true)
  val increase = _increase.asStateFlow()
  fun switchIncrease() {
    _increase.value = !_increase.value
  }

  /**
   * Holds a TicketsSort value that sort() turns into a number. It defaults to Id.
   */
  private val _sortBy = MutableStateFlow(TicketsSort.Id.value)
  val sortBy = _sortBy.asStateFlow()
  fun setSortBy(key: String) {
    _sortBy.value = key
  }
  /**
   * Returns the numeric sort key for the key [by] (a TicketsSort value). For Number it sums the
   * item counts, so goods with numbers 2 and 3 give 5.0. An unknown key falls back to the id.
   */
  fun sort(item: Ticket, by: String): Double {
    return when (by) {
      TicketsSort.Id.value -> item.id.toDouble()
      TicketsSort.Number.value -> item.ticketGoods.sumOf { it.number.toDouble() }
      TicketsSort.Total.value -> item.total
      else -> item.id.toDouble()
    }
  }

  /**
   * Starts at the first tab, index 0.
   */
  private val _selectTabIndex = MutableStateFlow(0)
  val selectTabIndex = _selectTabIndex.asStateFlow()
  fun setTab(num: Int) {
    _selectTabIndex.value = num
  }

  fun editRemark(id: Int, remark: String, onSuccess: () -> Unit) : AndroidScope {
    return smartRequest(
      {
        Put<Ticket>("tickets/$id") {
          // The body carries only the remark field. The decoded Ticket response is ignored, and
          // the list is patched locally instead.
          body = buildJsonObject { put("remark", remark) }.toString()
            .toRequestBody("application/json; charset=utf-8".toMediaType())
        }.await()
        _ticketList.value = _ticketList.value.map { if (it.id == id) it.copy(remark = remark) else it }
        onSuccess()
      },
      {
        val ticketDao = (GlobalStore.db.value ?: return@smartRequest).ticketDao()
        // If no stored ticket has this id, nothing is written, yet the in-memory list is still
        // mapped and onSuccess still runs.
        ticketDao.findAllTickets().find { it.id == id }?.let { ticketDao.updateTicket(it.copy(remark = remark)) }
        _ticketList.value = _ticketList.value.map { if (it.id == id) it.copy(remark = remark) else it }
        onSuccess()
      }
    )
  }

  fun syncTicketsUUID(onSuccess: () -> Unit = {}, onFinish: () -> Unit = {}) : AndroidScope {
    return smartRequest(
      {
        // Tickets on the server keep the uuid the app gave them when they were saved, so none lacks one.
        onSuccess()
        onFinish()
      },
      {
        // onFinish runs on every local path, including this one. onSuccess does not.
        val db : AppDatabase = GlobalStore.db.value ?: run {
          onFinish()
          return@smartRequest
        }
        val ticketDao = db.ticketDao()
        // only tickets that have no uuid yet
        val syncList = ticketDao.findAllTickets().filter { it.uuid.isNullOrEmpty()  };
        if (syncList.isEmpty()) {
          onSuccess()
          onFinish()
          return@smartRequest
        }
        // Each ticket without a uuid gets a fresh random UUID, keyed by its id.
        val result = syncList.map {
          TicketOnlyUUID(
            id = it.id as Int,
            uuid = UUID.randomUUID().toString()
          )
        }
        // The returned value is the number of updated rows. Zero means no reload happens and
        // onSuccess is never called.
        val changeResult = ticketDao.updateUUID(*result.toTypedArray())
        if (changeResult > 0) {
          // onSuccess is handed to the reload instead of being called here, and onFinish runs
          // right after the reload is started.
          getTicketList(onSuccess)
          onFinish()
        } else {
          onFinish()
        }
      }
    )
  }
}
