/*
 * Keeps the group's goods for the goods pages and works out how much of each part the sold set
 * goods have taken. Each write (add, update, delete, QR sync, inbound scan) goes to the server in
 * the first block of smartRequest, or to the local Room database in the second. It then reloads
 * the list through getGoodList, whose setGoods rebuilds the setCost map and prunes the checked
 * list. The checkbox state for selecting goods lives here too, and addOrEditGoodByModal flips that
 * selection after saving with checked goods.
 */
package com.example.comiexhibitionhelper.data.model

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.ViewModel
import com.drake.net.Delete
import com.drake.net.Get
import com.drake.net.Post
import com.drake.net.Put
import com.drake.net.netJson
import com.drake.net.scope.AndroidScope
import com.example.comiexhibitionhelper.service.smartRequest
import com.example.comiexhibitionhelper.service.watch
import com.example.comiexhibitionhelper.ui.pages.goods.GoodForm
import java.util.UUID
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.JsonObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import com.example.comiexhibitionhelper.data.model.room.Good as RoomGood
import com.example.comiexhibitionhelper.data.model.room.TicketGood as RoomTicketGood

/**
 * The group's goods. A good's ticketGoods are the ticket lines (gifts included) that took it, so
 * what is left of it is its stock less those; a set good's lines also take from each of its parts
 * (its set cost).
 */
class GoodsModel : ViewModel() {
    /**
     * Replaced as a whole by setGoods, so collectors see each reload as one new list.
     */
    private val _goodList = MutableStateFlow(listOf<Good>())
    val goodList = _goodList.asStateFlow()

    /**
     * Scroll position of the goods list, held in the view model so it outlives the page's
     * composition.
     */
    val goodListState = LazyListState()

    /**
     * A snapshot list changed in place by check, checkAll and clearChecked; this class never
     * replaces the flow's value.
     */
    private val _checkedList = MutableStateFlow<SnapshotStateList<Good>>(mutableStateListOf())
    val checkedList = _checkedList.asStateFlow()

    private val _showCheckboxes = MutableStateFlow(false)
    val showCheckboxes = _showCheckboxes.asStateFlow()

    /** Part id to the number of sold sets that took it. */
    private val setCost = mutableMapOf<Int, Int>()

    /**
     * Loads at once, then reloads when the database changes. A new remote address empties the list
     * first and reloads only when the address is not blank. A switch of database type just empties
     * the list.
     */
    init {
        getGoodList()
        watch(GlobalStore.db) { _, _ -> getGoodList() }
        watch(GlobalStore.remoteDatabaseAddress) { new, _ ->
            _goodList.value = listOf()
            if (new.isNotEmpty()) getGoodList()
        }
        watch(GlobalStore.databaseType) { _, _ -> _goodList.value = listOf() }
    }

    /**
     * Null while no local database is open; most local branches then skip their work.
     */
    private fun db() = GlobalStore.db.value

    /**
     * Rebuilt from scratch on each load. Example: a set with setIds "3,7" and lines of 2 and 1
     * adds 3 to setCost[3] and to setCost[7]. A second set that also holds part 3 adds its own
     * sold count on top.
     */
    private fun setGoods(goods: List<Good>) {
        setCost.clear()
        goods.filter { !it.setIds.isNullOrEmpty() }.forEach { set ->
            val sold = set.ticketGoods.orEmpty().sumOf { it.number }
            set.setIds!!.split(",").forEach { part -> setCost.merge(part.toInt(), sold, Int::plus) }
        }
        _goodList.value = goods
        // Drops checks on goods that are gone; matching is by id because the reloaded goods are
        // new objects.
        _checkedList.value.retainAll { checked -> goods.any { it.id == checked.id } }
    }

    /**
     * Remote: the server's goods list is taken as it comes.
     */
    fun getGoodList(onSuccess: () -> Unit = {}): AndroidScope = smartRequest({
        setGoods(Get<List<Good>>("goods").await())
        onSuccess()
    }, {
        // Local: every line and gift row is grouped by good id, and each of the group's goods gets
        // its own rows, so setGoods counts sold sets the same way as for the server. With no
        // database open, onSuccess never runs.
        db()?.let { db ->
            val lines = db.ticketDao().findAllTicketGoods().map { Triple(it.goodId, it.number, it) } +
                db.ticketDao().findAllDiscountTicketGoods().map {
                    // A gift is rebuilt as a plain ticket line, dropping its discountId, so gifts
                    // count against stock like sold pieces.
                    Triple(it.goodId, it.number, RoomTicketGood(it.id, it.ticketId, it.number, it.goodId, it.remark))
                }
            val byGood = lines.groupBy({ it.first }, { it.third })
            setGoods(db.goodDao().findAllByGroupId(GlobalStore.groupId.value).map { good ->
                val model = good.toModel()
                model.copy(ticketGoods = byGood[good.id].orEmpty().map {
                    // Each line points at the good as it was before the copy, without lines of its
                    // own, so the objects do not nest.
                    TicketGood(it.id, null, it.ticketId, it.number, model, it.goodId, it.remark)
                })
            })
            onSuccess()
        }
    })

    /**
     * A part that no sold set took counts 0.
     */
    fun getSetCost(id: Int): Int = setCost[id] ?: 0

    /** After a ticket is deleted: a set good gives [diff] back to each part, a part to itself. */
    fun updateSetCost(id: Int, diff: Int) {
        // A good missing from the list, or one without setIds, is treated as a part and is changed
        // itself.
        val parts = _goodList.value.find { it.id == id }?.setIds?.takeIf { it.isNotEmpty() }
            ?.split(",")?.map { it.toInt() } ?: listOf(id)
        // Never goes below 0: setCost 2 with diff -5 gives 0. A set "3,7" with diff -1 takes one
        // from each part.
        parts.forEach { setCost[it] = ((setCost[it] ?: 0) + diff).coerceAtLeast(0) }
    }

    /**
     * onSuccess runs right after the reload starts, not once it ends. Locally nothing happens
     * while no database is open.
     */
    fun addGood(good: GoodDto, onSuccess: () -> Unit = {}): AndroidScope = smartRequest({
        Post<Good>("goods") { body = good.toBody() }.await()
        getGoodList()
        onSuccess()
    }, {
        db()?.goodDao()?.create(good.toRoom(null))?.let {
            getGoodList()
            onSuccess()
        }
    })

    fun updateGood(id: Int, good: GoodDto, onSuccess: () -> Unit = {}): AndroidScope = smartRequest({
        Put<Good>("goods/$id") { body = good.toBody() }.await()
        getGoodList()
        onSuccess()
    }, {
        val old = db()?.goodDao()?.findById(id)
        // A form without setIds keeps the stored set, so editing a set good leaves it a set. A dto
        // without a uuid gets a new random one from toRoom.
        db()?.goodDao()?.update(good.toRoom(id).copy(setIds = good.setIds ?: old?.setIds))?.let {
            getGoodList()
            onSuccess()
        }
    })

    fun deleteGood(id: Int, onSuccess: () -> Unit = {}): AndroidScope = smartRequest({
        Delete<Good>("goods/$id").await()
        getGoodList()
        onSuccess()
    }, {
        // Room deletes by primary key, so only id matters; the other fields are filled because the
        // entity requires them.
        db()?.goodDao()?.delete(RoomGood(id = id, groupId = GlobalStore.groupId.value, name = "", price = 0.0))?.let {
            getGoodList()
            onSuccess()
        }
    })

    /**
     * The page's good form: a good whose uuid is known is edited, any other added; two or more
     * [checkedGoods] make it a set of them, and selecting ends. Returns when the good is saved;
     * [onSuccess] runs once it is.
     */
    @Suppress("UNUSED_PARAMETER")
    suspend fun addOrEditGoodByModal(goodForm: GoodForm, checkedGoods: List<Good>, ticketList: List<Ticket>, onSuccess: () -> Unit = {}) {
        // Only a non-null uuid can match, so a form without one always adds a new good.
        val known = _goodList.value.find { it.uuid != null && it.uuid == goodForm.uuid.value }
        // An unparsable price or stock becomes 0. Two or more checked goods give setIds such as
        // "3,7"; otherwise an edit keeps its set ids and a new good has none.
        val dto = GoodDto(
            goodForm.name.value,
            goodForm.price.value.text.toDoubleOrNull() ?: 0.0,
            goodForm.stock.value.text.toIntOrNull() ?: 0,
            goodForm.remark.value,
            goodForm.tags.map { it.name },
            if (checkedGoods.size > 1) checkedGoods.joinToString(",") { it.id.toString() } else known?.setIds,
            goodForm.uuid.value,
            goodForm.img.value,
        )
        // Waits for the request scope to finish, whether it failed or not, before going on.
        suspendCoroutine { done ->
            (if (known != null) updateGood(known.id, dto, onSuccess) else addGood(dto, onSuccess)).finally { done.resume(Unit) }
        }
        // triggerCheckboxes flips selection, and clears the checks when it turns off.
        if (checkedGoods.isNotEmpty()) triggerCheckboxes()
    }

    /** Removes a deleted ticket's line. */
    fun deleteTicketGood(ticketGood: TicketGood): AndroidScope = smartRequest({
        // Reloads so the good's lines, and with them setCost, no longer include the deleted line.
        Delete<JsonObject>("ticketGoods/${ticketGood.id}").await()
        getGoodList()
    }, {
        db()?.ticketDao()?.deleteTicketGoods(
            RoomTicketGood(ticketGood.id, ticketGood.ticketId, ticketGood.number, ticketGood.goodId, ticketGood.remark)
        )
        getGoodList()
    })

    /** An inbound code (a good's uuid, scanned or picked) adds one to that good's stock. */
    fun inboundByScanResult(result: String, ticketsModel: TicketsModel) {
        // A code that no good carries is ignored. The good is rewritten whole from toDto, so its
        // tags, set ids and image stay; the cart is reset afterwards.
        val good = _goodList.value.find { it.uuid == result } ?: return
        updateGood(good.id, good.toDto().copy(stock = good.stock + 1)) { ticketsModel.reset() }
    }

    /**
     * Takes in goods shown as a QR by another device (a JSON list of SyncGood): a good with a known
     * uuid is updated, any other is added. Tags are kept to those this group has ([tagNames]).
     */
    fun syncGoodsViaQr(data: String, tagNames: List<String>, onError: () -> Unit, onSuccess: () -> Unit) {
        // Bad JSON reports an error and sends nothing.
        val goods = runCatching { netJson.decodeFromString<List<SyncGood>>(data) }.getOrElse {
            onError()
            return
        }
        // finally receives the error thrown by either branch, and only then does onError run.
        smartRequest({
            // Goods are sent one after another. A failure stops the rest, leaving the earlier ones
            // saved.
            goods.forEach { sync ->
                val dto = sync.toDto(tagNames)
                val known = _goodList.value.find { it.uuid != null && it.uuid == sync.uuid }
                if (known != null) Put<Good>("goods/${known.id}") { body = dto.toBody() }.await()
                else Post<Good>("goods") { body = dto.toBody() }.await()
            }
            onSuccess()
        }, {
            // With no database open it returns quietly, and neither callback runs.
            val dao = db()?.goodDao() ?: return@smartRequest
            goods.forEach { sync ->
                val known = sync.uuid?.let { dao.findGoodByUUID(it) }
                // An update keeps the stored setIds and img rather than what the QR carries.
                if (known != null) dao.update(sync.toDto(tagNames).toRoom(known.id).copy(setIds = known.setIds, img = known.img))
                else dao.create(sync.toDto(tagNames).toRoom(null))
            }
            onSuccess()
        }).finally { if (it != null) onError() }
    }

    /**
     * Turning selection off clears the checks.
     */
    fun triggerCheckboxes() {
        _showCheckboxes.value = !_showCheckboxes.value
        if (!_showCheckboxes.value) clearChecked()
    }

    fun checkAll() {
        // Checks every good now in the list, replacing the earlier checks.
        _checkedList.value.apply {
            clear()
            addAll(_goodList.value)
        }
    }

    fun clearChecked() = _checkedList.value.clear()

    /**
     * Matches by id, so a reloaded copy of a checked good still counts as checked.
     */
    fun ifChecked(good: Good): Boolean = _checkedList.value.any { it.id == good.id }

    fun check(checked: Boolean, good: Good) {
        // Removing first keeps at most one entry per id.
        _checkedList.value.removeAll { it.id == good.id }
        if (checked) _checkedList.value.add(good)
    }

    private fun GoodDto.toBody() =
        netJson.encodeToString(GoodDto.serializer(), this).toRequestBody("application/json; charset=utf-8".toMediaType())

    /**
     * A good without a uuid gets a new random one.
     */
    private fun GoodDto.toRoom(id: Int?) = RoomGood(
        id = id, groupId = GlobalStore.groupId.value, name = name, price = price, remark = remark,
        stock = stock, img = img, setIds = setIds, uuid = uuid ?: UUID.randomUUID().toString(),
    )

    /**
     * Tags this group does not have are dropped, and SyncGood's id is left out.
     */
    private fun SyncGood.toDto(tagNames: List<String>) =
        GoodDto(name, price, stock, remark, tags.filter { it in tagNames }, setIds, uuid)
}

/**
 * Rows read back from the database carry an id, and !! throws on one without. Tags and lines are
 * left null.
 */
fun RoomGood.toModel() = Good(
    id = id!!, groupId = groupId, name = name, price = price, stock = stock, remark = remark,
    img = img, setIds = setIds, uuid = uuid,
)

/**
 * Tags travel by name only.
 */
fun Good.toDto() = GoodDto(name, price, stock, remark, tags.orEmpty().map { it.name }, setIds, uuid, img)
