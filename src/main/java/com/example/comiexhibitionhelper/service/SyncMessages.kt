package com.example.comiexhibitionhelper.service

import com.example.comiexhibitionhelper.data.model.GlobalStore
import com.example.comiexhibitionhelper.data.model.SyncDiscount
import com.example.comiexhibitionhelper.data.model.SyncGood
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runInterruptible
import kotlinx.serialization.json.Json

/*
 * What the sync says on either transport (Bluetooth or Wi-Fi): a message is one line of JSON, a
 * SyncResponse, and the peer answers each with one.
 */

/** Writes [message] and reads the peer's answer; an answer that is not a success throws. */
internal fun exchange(reader: BufferedReader, writer: BufferedWriter, message: SyncResponse): SyncResponse {
    writer.write(Json.encodeToString(message))
    writer.newLine()
    writer.flush()
    val reply = reader.readLine() ?: throw IOException("连接已断开")
    return Json.decodeFromString<SyncResponse>(reply).also { if (!it.success) throw IOException(it.message) }
}

/** Answers a peer's messages with [answer] until it disconnects. */
internal suspend fun serveMessages(input: InputStream, output: OutputStream, answer: suspend (SyncResponse) -> SyncResponse) {
    val reader = input.bufferedReader()
    val writer = output.bufferedWriter()
    while (true) {
        val line = runInterruptible { reader.readLine() } ?: break
        val reply = Json.encodeToString(answer(Json.decodeFromString<SyncResponse>(line)))
        runInterruptible {
            writer.write(reply)
            writer.newLine()
            writer.flush()
        }
    }
}

internal suspend fun goodUUIDs(db: AppDatabase?): Map<Int?, String?> =
    db?.goodDao()?.findAllGoods().orEmpty().associate { it.id to it.uuid }

/**
 * Sends the goods, then this group's discounts in [db] (their good by uuid), through [request];
 * [progress] and [message] tell the user how far it is.
 */
internal suspend fun sendGoods(
    goods: List<SyncGood>,
    db: AppDatabase?,
    progress: MutableStateFlow<Float>,
    message: MutableStateFlow<String>,
    request: suspend (SyncRequestType, String) -> SyncResponse,
) {
    message.value = "正在发送 ${goods.size} 个商品"
    request(SyncRequestType.GOODS_SYNC, Json.encodeToString(goods))
    progress.value = 0.6f
    val discounts = db?.discountDao()?.findAllByGroupId(GlobalStore.groupId.value).orEmpty()
    if (discounts.isNotEmpty()) {
        val uuids = goodUUIDs(db)
        val syncDiscounts = discounts.map {
            SyncDiscount(it.id ?: 0, it.name, it.type, it.groupId, it.conditionPrice, it.goodId, it.goodNum,
                it.reductionPrice, it.isActive, it.remark, it.uuid, uuids[it.goodId])
        }
        message.value = "正在发送 ${discounts.size} 个优惠"
        request(SyncRequestType.DISCOUNT_SYNC, Json.encodeToString(syncDiscounts))
    }
}
