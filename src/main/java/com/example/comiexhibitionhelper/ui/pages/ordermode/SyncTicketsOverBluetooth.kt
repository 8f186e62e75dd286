package com.example.comiexhibitionhelper.ui.pages.ordermode

import android.util.Log
import androidx.compose.ui.unit.dp
import com.example.comiexhibitionhelper.data.model.AppUIContext
import com.example.comiexhibitionhelper.data.model.BluetoothSyncVM
import com.example.comiexhibitionhelper.data.model.Good
import com.example.comiexhibitionhelper.data.model.Ticket
import com.example.comiexhibitionhelper.data.model.TicketGood
import com.example.comiexhibitionhelper.service.BluetoothSyncDevice
import com.example.comiexhibitionhelper.service.PreferencesKeys
import com.example.comiexhibitionhelper.service.PreferencesManager
import com.example.comiexhibitionhelper.ui.components.SnackbarType
import com.example.comiexhibitionhelper.ui.components.UseMessageParams

/**
 * Sends one saved ticket and its goods to the selected Bluetooth device. A failed settings read is
 * only logged; a failed send is logged and also shown as an error snackbar.
 */
private suspend fun syncTicketsOverBluetooth(
    preferencesManager: PreferencesManager,
    ticket: Ticket,
    bluetoothSyncVM: BluetoothSyncVM,
    ctx: AppUIContext,
    ticketId: Int,
) {
    Log.d("OrderMode", "进入蓝牙传输scope")
    var bluetoothDeviceEnabled = false
    var blueToothDeviceEnable = false
    var blueToothDevice: String? = null
    // If reading settings throws, the defaults stay (off, no device), so the check below returns
    // without sending.
    try {
        bluetoothDeviceEnabled = preferencesManager.getBoolean(
            PreferencesKeys.BluetoothDeviceEnabled.value, false
        )
        // This flag is stored as a string, so only the exact value "true" turns it on.
        blueToothDeviceEnable =
            preferencesManager.getString(PreferencesKeys.EnableBlueTooth.value) ==
                    "true"
        blueToothDevice =
            preferencesManager.getString(PreferencesKeys.SelectedBlueToothDevice.value)
    } catch (e: Exception) {
        Log.e("OrderMode", "获取蓝牙设置异常", e)
    }
    // Sending needs both flags true and a non-empty device id.
    if (!(bluetoothDeviceEnabled && blueToothDeviceEnable) || blueToothDevice.isNullOrEmpty()) {
        return
    }
    try {
        Log.d("OrderMode", "开始传输数据到蓝牙设备: $blueToothDevice")
        val bluetoothDevice = BluetoothSyncDevice(
            deviceName = "蓝牙设备",
            deviceId = blueToothDevice,
            isAvailable = true
        )
        // The sync call takes lists, so the single ticket is wrapped. Each copy below uses
        // ticketId as its id, not ticket.id.
        val tickets = listOf(ticket)
        val newTicketGoods = ticket.ticketGoods
        // 转换为Room模型
        val roomTickets = tickets.map { ticket ->
            com.example.comiexhibitionhelper.data.model.room.Ticket(
                id = ticketId,
                groupId = ticket.groupId,
                total = ticket.total,
                createTime = ticket.createTime,
                remark = ticket.remark,
                customId = ticket.customId,
                uuid = ticket.uuid,
                reductionPrice = ticket.reductionPrice
            )
        }
        // Each line keeps its own id but takes ticketId, so it matches the ticket being sent.
        val roomTicketsGoods = newTicketGoods.map { ticketGood ->
            com.example.comiexhibitionhelper.data.model.room.TicketGood(
                id = ticketGood.id,
                ticketId = ticketId,
                number = ticketGood.number,
                goodId = ticketGood.goodId,
                remark = ticketGood.remark
            )
        }
        // 转换为主模型
        val updatedTickets = roomTickets.map { ticket ->
            Ticket(
                id = ticketId,
                groupId = ticket.groupId,
                total = ticket.total,
                createTime = ticket.createTime,
                remark = ticket.remark,
                customId = ticket.customId,
                uuid = ticket.uuid,
                reductionPrice = ticket.reductionPrice
            )
        }
        // Only goodId comes from the line; every other Good field is a fixed value.
        val updatedTicketsGoods = roomTicketsGoods.map { ticketGood ->
            TicketGood(
                id = ticketGood.id,
                ticketId = ticketId,
                number = ticketGood.number,
                goodId = ticketGood.goodId,
                good = Good(
                    id = ticketGood.goodId,
                    groupId = 1,
                    name = "商品",
                    price = 0.0,
                    stock = 0,
                    image = "",
                    tags = emptyList(),
                    remark = "",
                    createTime = null,
                    updateTime = null
                ),
                remark = ticketGood.remark
            )
        }
        // 使用syncTicketsToDevice进行传输
        bluetoothSyncVM.syncTicketsToDevice(
            device = bluetoothDevice,
            tickets = updatedTickets,
            ticketGoods = updatedTicketsGoods
        )
        Log.d("OrderMode", "蓝牙传输请求已发送")
    } catch (e: Exception) {
        // Any error from building or sending is shown to the user, never rethrown.
        Log.e("OrderMode", "蓝牙传输异常", e)
        ctx.useMessage(
            UseMessageParams(
                "蓝牙传输异常: ${e.message}",
                300.dp,
                type = SnackbarType.Error
            )
        )
    }
}
