/*
 * Inserts each filtered ticket as a new Room Ticket, one at a time, updating the shared progress
 * and message values before each insert. A failure logs the ticket and rethrows, which ends the
 * loop. Tickets inserted before the failure remain saved.
 */
package com.example.comiexhibitionhelper.service

import android.util.Log
import com.example.comiexhibitionhelper.data.model.SyncTicket
import com.example.comiexhibitionhelper.data.model.room.Ticket

internal suspend fun TicketSyncHandler.saveFilteredTickets(
    filterSyncedTickets: List<SyncTicket>
) {
    for (i in filterSyncedTickets.indices) {
        val syncTicket = filterSyncedTickets[i]
        try {
            // Progress runs from 0.2 toward 0.5 without reaching it. With 4 tickets the values are
            // 0.2, 0.275, 0.35 and 0.425. An empty list skips the loop, so there is no division by
            // zero.
            _syncProgress.value = 0.2f + (i.toFloat() / filterSyncedTickets.size) * 0.3f
            _syncMessage.value = "保存Ticket: ${syncTicket.customId ?: syncTicket.uuid}"

            // 构造Room Ticket实体
            val ticket = Ticket(
                id = null,
                groupId = syncTicket.groupId ?: 1, // 默认为组1
                total = syncTicket.total,
                createTime = syncTicket.createTime,
                remark = syncTicket.remark,
                customId = syncTicket.customId,
                uuid = syncTicket.uuid,
                reductionPrice = syncTicket.reductionPrice
            )

            // 创建Ticket
            val ticketId = db.ticketDao().createTicket(ticket)

            Log.d("TicketSyncHandler", "成功创建Ticket: ${ticket.customId ?: ticket.uuid}, ID: $ticketId")

        } catch (e: Exception) {
            Log.e("TicketSyncHandler", "同步单个Ticket失败: ${syncTicket.customId ?: syncTicket.uuid}", e)
            // Rethrowing passes the error to the caller after the ticket has been logged.
            throw e
        }
    }
}
