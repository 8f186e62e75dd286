/*
 * Sends one order to the selected USB devices. The UI ticket and its goods are copied field by
 * field into room entity types and passed to USBTransmissionService.transmitOrderData. That call's
 * success and error callbacks log the outcome and show snackbars through the UI context.
 * Exceptions thrown while mapping or starting the transfer are caught, logged and shown as an
 * error snackbar, so none reach the caller.
 */
package com.example.comiexhibitionhelper.ui.pages.ordermode

import android.util.Log
import androidx.compose.ui.unit.dp
import com.example.comiexhibitionhelper.data.model.AppUIContext
import com.example.comiexhibitionhelper.data.model.Ticket
import com.example.comiexhibitionhelper.data.model.USBDevice
import com.example.comiexhibitionhelper.service.USBTransmissionService
import com.example.comiexhibitionhelper.ui.components.SnackbarType
import com.example.comiexhibitionhelper.ui.components.UseMessageParams

suspend fun transmitUsbOrder(
    selectedUsbDevices: List<USBDevice>,
    ticket: Ticket,
    service: USBTransmissionService,
    ctx: AppUIContext
) {
    try {
        Log.d("OrderMode", "开始传输数据到USB设备: ${selectedUsbDevices.size}个设备")

        // 转换为room.Ticket
        val roomTicket = listOf(ticket).map { t ->
            com.example.comiexhibitionhelper.data.model.room.Ticket(
                id = t.id,
                groupId = t.groupId,
                total = t.total,
                createTime = t.createTime,
                remark = t.remark,
                customId = t.customId,
                uuid = t.uuid,
                reductionPrice = t.reductionPrice
            )
        }

        // 转换为room.TicketGood
        val roomTicketGoods = ticket.ticketGoods.map { tg ->
            com.example.comiexhibitionhelper.data.model.room.TicketGood(
                id = tg.id,
                ticketId = tg.ticketId,
                number = tg.number,
                goodId = tg.goodId,
                remark = tg.remark
            )
        }

        // Failures reported through onError are shown by that callback, separately from the catch
        // block below.
        service.transmitOrderData(
            usbDevices = selectedUsbDevices,
            tickets = roomTicket,
            ticketGoods = roomTicketGoods,
            onSuccess = { message ->
                Log.d("OrderMode", "USB传输成功: $message")
                ctx.useMessage(UseMessageParams(
                    msg = "USB传输成功: $message",
                    width = 300.dp
                ))
            },
            onError = { error ->
                Log.e("OrderMode", "USB传输失败: $error")
                ctx.useMessage(UseMessageParams(
                    msg = "USB传输失败: $error",
                    type = SnackbarType.Error,
                    width = 300.dp
                ))
            }
        )
    } catch (e: Exception) {
        Log.e("OrderMode", "USB传输异常", e)
        ctx.useMessage(UseMessageParams(
            msg = "USB传输异常: ${e.message}",
            type = SnackbarType.Error,
            width = 300.dp
        ))
    }
}
