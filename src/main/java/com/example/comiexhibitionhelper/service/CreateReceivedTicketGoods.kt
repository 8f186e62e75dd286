/*
 * Links received ticket-good entries to local rows. For each entry, the local ticket id comes from
 * uuidToNewIdMap and the local good id from the existing good with the same UUID. A TicketGood row
 * is inserted unless that ticket and good pair is already present. The map must be filled before
 * this runs, as createReceivedTickets does, because entries whose ticket UUID is missing from it
 * are skipped silently.
 */
package com.example.comiexhibitionhelper.service

import android.util.Log
import com.example.comiexhibitionhelper.data.model.SyncTicketGood
import com.example.comiexhibitionhelper.data.model.room.Good
import com.example.comiexhibitionhelper.data.model.room.TicketGood

internal suspend fun TicketSyncHandler.createReceivedTicketGoods(
    ticketGoodsToCreate: List<SyncTicketGood>,
    uuidToNewIdMap: Map<String, Int>,
    existingGoods: List<Good>,
    existingTicketGoods: List<TicketGood>
) {
    // An entry whose ticket UUID has no local mapping is skipped: the sender's ticketId names no
    // local ticket.
    for (syncTicketGood in ticketGoodsToCreate) {
        // 首先通过UUID映射找到对应的本地票据ID
        val localTicketId = uuidToNewIdMap[syncTicketGood.ticketUUID] ?: continue
        
        // 通过UUID映射找到对应的本地商品ID
        val localGoodId = if (syncTicketGood.goodUUID != null) {
            // This is a linear search per entry, and the first good with a matching UUID wins.
            existingGoods.find { it.uuid == syncTicketGood.goodUUID }?.id
        } else {
            // Without a UUID the sender's goodId names no local good.
            null
        }
        
        if (localGoodId != null) {
            // 检查是否已存在相同组合
            val existingTicketGood = existingTicketGoods.find { 
                // The check looks only at the list passed in, not at rows inserted by earlier
                // iterations of this loop.
                it.ticketId == localTicketId && it.goodId == localGoodId 
            }
            
            if (existingTicketGood == null) {
                // A null id lets the database assign one, while number and remark are copied from
                // the sender as they are.
                val newTicketGood = TicketGood(
                    id = null,
                    ticketId = localTicketId,
                    number = syncTicketGood.number,
                    goodId = localGoodId,
                    remark = syncTicketGood.remark
                )
                db.ticketDao().connectTicketGoods(newTicketGood)
                Log.d("TicketSyncHandler", "创建新票据商品: ticketId=$localTicketId, goodId=$localGoodId")
            } else {
                Log.d("TicketSyncHandler", "票据商品已存在，跳过: ticketId=$localTicketId, goodId=$localGoodId")
            }
        } else {
            // This branch is also taken when goodUUID is null, so the log then shows null.
            Log.w("TicketSyncHandler", "无法找到对应的本地商品: goodUUID=${syncTicketGood.goodUUID}")
        }
    }
}
