package com.example.comiexhibitionhelper.service

import android.util.Log
import com.example.comiexhibitionhelper.data.model.GlobalStore
import com.example.comiexhibitionhelper.data.model.SyncGood
import com.example.comiexhibitionhelper.data.model.SyncTicketData
import com.example.comiexhibitionhelper.data.model.room.Good
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.json.Json

/**
 * The receiving side of the sync (Bluetooth or Wi-Fi): stores what a peer sent in [db], matching
 * rows by uuid so that a repeated sync adds nothing twice. Progress and messages go to the
 * service's flows.
 */
class TicketSyncHandler(
    internal val db: AppDatabase,
    internal val _syncProgress: MutableStateFlow<Float>,
    internal val _syncMessage: MutableStateFlow<String>,
) {
    /**
     * Adds the goods whose uuid is not here yet, in this device's group; a set good's parts are
     * renumbered to their ids here. Returns how many were added.
     */
    suspend fun saveReceivedGoods(goods: List<SyncGood>): Int {
        val localIds = mutableMapOf<Int, Int>()
        var created = 0
        // parts before the set goods that name them
        for (good in goods.sortedBy { it.setIds != null }) {
            val existing = good.uuid?.let { db.goodDao().findGoodByUUID(it) }
            localIds[good.id] = existing?.id ?: db.goodDao().create(
                Good(
                    groupId = GlobalStore.groupId.value,
                    name = good.name,
                    price = good.price,
                    remark = good.remark,
                    stock = good.stock,
                    setIds = good.setIds?.split(",")?.mapNotNull { localIds[it.trim().toIntOrNull()] }?.joinToString(","),
                    uuid = good.uuid,
                )
            ).toInt().also { created++ }
        }
        return created
    }

    /**
     * Adds the tickets whose uuid is not here yet, then their goods (each good found by its uuid).
     * A payload without ticket goods needs no id mapping, so its tickets are saved as they come.
     * Returns how many tickets were added.
     */
    suspend fun handleTicketData(ticketData: SyncTicketData): Int {
        _syncProgress.value = 0.1f
        _syncMessage.value = "正在接收 ${ticketData.tickets.size} 张票据"
        val existingTickets = db.ticketDao().findAllTickets()
        val localUUIDs = existingTickets.mapNotNull { it.uuid }.toSet()
        val ticketsToCreate = ticketData.tickets.filter { it.uuid == null || it.uuid !in localUUIDs }
        if (ticketData.ticketGoods.isEmpty()) {
            saveFilteredTickets(ticketsToCreate)
        } else {
            val uuidToNewIdMap = mutableMapOf<String, Int>()
            createReceivedTickets(ticketsToCreate, uuidToNewIdMap, mutableSetOf(), ticketData, existingTickets)
            _syncProgress.value = 0.5f
            createReceivedTicketGoods(
                ticketData.ticketGoods, uuidToNewIdMap, db.goodDao().findAllGoods(), db.ticketDao().findAllTicketGoods()
            )
        }
        if (ticketsToCreate.isNotEmpty()) GlobalStore.ticketSyncBadge.value = true
        _syncProgress.value = 1f
        _syncMessage.value = "已接收 ${ticketsToCreate.size} 张新票据"
        return ticketsToCreate.size
    }

    /** This device's tickets as the peer sees them after a sync. */
    suspend fun ticketSyncStatus(): TicketSyncStatus {
        val tickets = db.ticketDao().findAllTickets()
        val latest = tickets.maxByOrNull { it.createTime }
        return TicketSyncStatus(
            latestTicketUUID = latest?.uuid,
            latestTicketTime = latest?.createTime ?: "",
            totalTicketCount = tickets.size,
            totalTicketGoodCount = db.ticketDao().findAllTicketGoods().size,
            allTicketUUIDs = tickets.mapNotNull { it.uuid },
        )
    }
}

/**
 * Answers one request a peer sent (over Bluetooth or Wi-Fi): what it carries is stored in [db], and
 * [onStored] hears who sent what and how many new rows it added, with the reply.
 */
internal suspend fun answerSyncRequest(
    db: AppDatabase?,
    request: SyncResponse,
    progress: MutableStateFlow<Float>,
    message: MutableStateFlow<String>,
    onStored: (SyncConfirmation, SyncResponse) -> Unit,
): SyncResponse {
    db ?: return SyncResponse(false, "对方未连接本地数据库", type = request.type)
    val handler = TicketSyncHandler(db, progress, message)
    return try {
        val (count, reply) = when (request.type) {
            SyncRequestType.GOODS_SYNC -> handler.saveReceivedGoods(Json.decodeFromString(request.data))
                .let { it to SyncResponse(true, "已接收 $it 个新商品", type = request.type) }
            SyncRequestType.DISCOUNT_SYNC -> Ref.IntRef()
                .also { syncDiscountsToDatabase(Json.decodeFromString(request.data), it, db) }.element
                .let { it to SyncResponse(true, "已接收 $it 个新优惠", type = request.type) }
            SyncRequestType.TICKET_DATA -> handler.handleTicketData(Json.decodeFromString(request.data))
                .let { it to SyncResponse(true, "已接收 $it 张新票据", Json.encodeToString(handler.ticketSyncStatus()), SyncRequestType.TICKET_RESPONSE) }
            else -> return SyncResponse(false, "不支持的请求: ${request.type}", type = request.type)
        }
        onStored(SyncConfirmation(request.message, request.type, count), reply)
        reply
    } catch (e: Exception) {
        Log.e("TicketSyncHandler", "处理同步数据失败: ${request.type}", e)
        SyncResponse(false, e.message ?: e.toString(), type = request.type)
    }
}
