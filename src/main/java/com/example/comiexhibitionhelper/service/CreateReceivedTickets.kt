/*
 * Inserts each received ticket as a new local row and records its generated id under the ticket's
 * UUID. It then maps the remaining UUIDs in ticketData to the ids of matching existing local
 * tickets. newlyCreatedTicketUUIDs keeps that second pass from overwriting ids that were just
 * assigned.
 */
package com.example.comiexhibitionhelper.service

import android.util.Log
import com.example.comiexhibitionhelper.data.model.SyncTicket
import com.example.comiexhibitionhelper.data.model.SyncTicketData
import com.example.comiexhibitionhelper.data.model.room.Ticket

internal suspend fun TicketSyncHandler.createReceivedTickets(
    ticketsToCreate: List<SyncTicket>,
    uuidToNewIdMap: MutableMap<String, Int>,
    newlyCreatedTicketUUIDs: MutableSet<String>,
    ticketData: SyncTicketData,
    existingTickets: List<Ticket>
) {
    for (syncTicket in ticketsToCreate) {
        val newTicket = Ticket(
            id = null,
            groupId = syncTicket.groupId,
            total = syncTicket.total,
            createTime = syncTicket.createTime,
            remark = syncTicket.remark,
            customId = syncTicket.customId,
            uuid = syncTicket.uuid,
            reductionPrice = syncTicket.reductionPrice
        )
        
        // The returned id is narrowed with toInt when it is stored in the map.
        val newId = db.ticketDao().createTicket(newTicket)
        
        // A ticket without a UUID is still inserted but never mapped, so no goods can be linked to
        // it later.
        syncTicket.uuid?.let { uuid ->
            uuidToNewIdMap[uuid] = newId.toInt()
            newlyCreatedTicketUUIDs.add(uuid)
        }
        
        Log.d("TicketSyncHandler", "创建新票据: UUID=${syncTicket.uuid}, 新ID=$newId")
    }
    
    // 处理已存在但需要映射的票据
    ticketData.tickets.forEach { syncTicket ->
        syncTicket.uuid?.let { uuid ->
            if (uuid !in newlyCreatedTicketUUIDs) {
                // If several local tickets share the UUID, the first one wins. A UUID with no
                // local match stays unmapped.
                val existingTicket = existingTickets.find { it.uuid == uuid }
                if (existingTicket != null) {
                    // The cast throws if the stored ticket's id is null.
                    val localId = existingTicket.id as Int
                    uuidToNewIdMap[uuid] = localId
                    Log.d("TicketSyncHandler", "票据已存在，使用现有ID: UUID=$uuid, ID=${existingTicket.id}")
                }
            }
        }
    }
}
