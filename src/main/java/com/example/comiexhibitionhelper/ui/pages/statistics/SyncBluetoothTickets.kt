package com.example.comiexhibitionhelper.ui.pages.statistics

import android.content.Context
import androidx.compose.ui.unit.dp
import com.example.comiexhibitionhelper.data.model.BluetoothSyncVM
import com.example.comiexhibitionhelper.data.model.Statistics
import com.example.comiexhibitionhelper.service.PreferencesManager
import com.example.comiexhibitionhelper.ui.components.SnackbarType
import com.example.comiexhibitionhelper.ui.components.UseMessageParams
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Pushes the current tickets to each saved device that discovery has found. Any exception becomes
 * an error snackbar and is not rethrown.
 */
internal suspend fun syncBluetoothTickets(
    context: Context,
    bluetoothSyncVM: BluetoothSyncVM,
    statistics: Statistics,
    scope: CoroutineScope
) {
    try {
        val preferencesManager = PreferencesManager(context)
        val selectedDeviceAddresses = preferencesManager.getSelectedBluetoothDevices()
        // Without saved devices, the service is never started and only a warning shows.
        if (selectedDeviceAddresses.isEmpty()) {
            messager?.invoke(
                UseMessageParams(
                    text = "请先在蓝牙设置中选择要同步的设备",
                    width = 200.dp,
                    type = SnackbarType.Warning
                )
            )
            return
        }
        bluetoothSyncVM.initBluetoothSyncService(context)
        bluetoothSyncVM.startSyncService()
        val ticketList = statistics.ticketList.value
        // Goods are flattened across tickets, e.g. tickets holding 3 and 2 goods give a list of 5.
        val goodsList = ticketList.flatMap { it.ticketGoods }
        val discoveredDevices = bluetoothSyncVM.discoveredDevices.value
        // Saved addresses that are not currently discovered are skipped without notice. If none
        // match, a warning shows instead.
        val selectedDevices = discoveredDevices.filter { it.address in selectedDeviceAddresses }
        if (selectedDevices.isEmpty()) {
            messager?.invoke(
                UseMessageParams(
                    text = "未找到选中的蓝牙设备，请先在蓝牙设置中选择设备",
                    width = 250.dp,
                    type = SnackbarType.Warning
                )
            )
            return
        }
        bluetoothSyncVM.showSyncDialog()
        for (device in selectedDevices) {
            bluetoothSyncVM.syncTicketsToDevice(device, ticketList, goodsList)
        }
        // The callback launches in scope because showSyncCompleteMessage suspends.
        bluetoothSyncVM.setOnSyncCompleted {
            scope.launch { showSyncCompleteMessage(statistics) }
        }
    } catch (e: Exception) {
        // A null e.message shows as the literal text null.
        messager?.invoke(
            UseMessageParams(
                text = "蓝牙同步失败: ${e.message}",
                width = 200.dp,
                type = SnackbarType.Error
            )
        )
    }
}
