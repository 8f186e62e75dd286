/*
 * Builds the Bluetooth sync dialog from BluetoothSyncVM's flows. Status, progress, message,
 * cancellability, found devices and the last received-data note are collected as Compose state,
 * and the buttons call back into the view model. When a note of received data appears,
 * RefreshOnReceived reloads the goods, tags, ticket state and discounts, then clears the note. A
 * second dialog shows the text returned by a permission check.
 */
package com.example.comiexhibitionhelper.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.example.comiexhibitionhelper.data.model.BluetoothSyncVM
import com.example.comiexhibitionhelper.data.model.DiscountVM
import com.example.comiexhibitionhelper.data.model.Good
import com.example.comiexhibitionhelper.data.model.GoodsModel
import com.example.comiexhibitionhelper.data.model.TicketsModel
import com.example.comiexhibitionhelper.service.BluetoothSyncDevice
import com.example.comiexhibitionhelper.service.SyncConfirmation
import com.example.comiexhibitionhelper.service.SyncStatus

/**
 * Sends [goods] (and this group's discounts) to the chosen device over Bluetooth: the paired
 * devices and those found advertising the sync are listed. Starting the service lets other devices
 * send here; what arrives refreshes the goods, tags and discounts. While a sync runs, cancel stops
 * it.
 */
@Composable
fun BluetoothSyncDialog(
    bluetoothSyncVM: BluetoothSyncVM,
    goodsModel: GoodsModel,
    ticketsModel: TicketsModel,
    discountVM: DiscountVM,
    goods: List<Good>,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    val devices by bluetoothSyncVM.discoveredDevices.collectAsState()
    val status by bluetoothSyncVM.syncStatus.collectAsState()
    val progress by bluetoothSyncVM.syncProgress.collectAsState()
    val message by bluetoothSyncVM.syncMessage.collectAsState()
    val cancellable by bluetoothSyncVM.isSyncCancellable.collectAsState()
    val confirmation by bluetoothSyncVM.syncConfirmation.collectAsState()
    // The chosen device is kept across recompositions and is not cleared when discovery runs
    // again.
    val selectedDevice = remember { mutableStateOf<BluetoothSyncDevice?>(null) }
    // Non-null text opens the permission dialog below; setting it back to null closes it.
    val permissionStatus = remember { mutableStateOf<String?>(null) }

    // Keyed on Unit, so these calls run once each time the dialog enters composition, with the
    // service initialised before the message is cleared and discovery starts.
    LaunchedEffect(Unit) {
        bluetoothSyncVM.initBluetoothSyncService(context)
        bluetoothSyncVM.clearSyncMessage()
        bluetoothSyncVM.startDeviceDiscovery()
    }
    RefreshOnReceived(confirmation, goodsModel, ticketsModel, discountVM) { bluetoothSyncVM.clearSyncConfirmation() }

    // While a sync can be cancelled, tapping outside or pressing back does not close the dialog,
    // and the dismiss button cancels the sync instead.
    AlertDialog(
        onDismissRequest = { if (!cancellable) onDismiss() },
        title = syncDialogTitle,
        text = {
            Column {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("状态: ${status.label()}", Modifier.weight(1f))
                    // Only Idle offers start; every other status, Completed and Failed included,
                    // offers stop.
                    if (status == SyncStatus.Idle) {
                        TextButton(onClick = { bluetoothSyncVM.startSyncService() }, content = startButtonContent)
                    } else {
                        TextButton(onClick = { bluetoothSyncVM.stopSyncService() }, content = stopButtonContent)
                    }
                }
                Row {
                    TextButton(onClick = { bluetoothSyncVM.startDeviceDiscovery() }, content = retryButtonContent)
                    TextButton(
                        onClick = { permissionStatus.value = bluetoothSyncVM.checkBluetoothPermissions() },
                        content = permissionStatusButtonContent
                    )
                }
                Text("将同步 ${goods.size} 个商品", style = MaterialTheme.typography.bodySmall)
                if (devices.isEmpty()) {
                    Text("未找到设备，请先配对，或让对方启动同步服务", Modifier.padding(vertical = 8.dp))
                } else {
                    LazyColumn(Modifier.heightIn(max = 240.dp)) {
                        // Rows are keyed by address, so a row keeps its state when the list
                        // changes order. Each row's content comes from
                        // BluetoothSyncDialogItemContent, invoked with this item scope and the
                        // index.
                        items(devices.size, key = { devices[it].address }) {
                            BluetoothSyncDialogItemContent(devices, bluetoothSyncVM, selectedDevice)(this, it)
                        }
                    }
                }
                SyncProgress(status, progress, message)
            }
        },
        confirmButton = {
            TextButton(
                onClick = { selectedDevice.value?.let { bluetoothSyncVM.syncGoodsToDevice(it, goods) } },
                enabled = selectedDevice.value != null && goods.isNotEmpty() && status != SyncStatus.Syncing,
                content = syncToDeviceButtonContent
            )
        },
        dismissButton = {
            TextButton(onClick = { if (cancellable) bluetoothSyncVM.cancelSync() else onDismiss() }, content = cancelButtonContent)
        },
    )

    // Drawn over the main dialog whenever the permission check has produced text.
    permissionStatus.value?.let { text ->
        AlertDialog(
            onDismissRequest = { permissionStatus.value = null },
            title = permissionStatusDialogTitle,
            text = { Text(text) },
            confirmButton = { TextButton(onClick = { permissionStatus.value = null }, content = confirmButtonContent) },
        )
    }
}

/** A device row: tap to choose it; the icon connects to it again. */
@Composable
fun BluetoothDeviceItem(
    item: BluetoothSyncDevice,
    isSelected: Boolean,
    onSelect: () -> Unit,
    onDeviceAction: () -> Unit,
) {
    // An unavailable device cannot be chosen, because both the row click and the radio button are
    // disabled. The reconnect icon stays enabled.
    Row(
        Modifier.fillMaxWidth().clickable(enabled = item.isAvailable, onClick = onSelect),
        verticalAlignment = Alignment.CenterVertically
    ) {
        RadioButton(selected = isSelected, onClick = onSelect, enabled = item.isAvailable)
        Column(Modifier.weight(1f)) {
            Text(item.name, style = MaterialTheme.typography.bodyLarge)
            Text(item.address, style = MaterialTheme.typography.bodySmall)
        }
        IconButton(onClick = onDeviceAction, content = retryConnectionIcon)
    }
}

/**
 * Used as an expression, this when must cover every SyncStatus, so a new status needs a label
 * here.
 */
private fun SyncStatus.label() = when (this) {
    SyncStatus.Idle -> "未启动"
    SyncStatus.Running -> "等待连接"
    SyncStatus.Syncing -> "同步中"
    SyncStatus.Completed -> "同步完成"
    SyncStatus.Failed -> "同步失败"
    SyncStatus.Cancelled -> "已取消"
}

/** The running sync's progress, and the last message (a failure in the error colour). */
@Composable
internal fun SyncProgress(status: SyncStatus, progress: Float, message: String) {
    // The bar appears only while Syncing. progress is a fraction from 0 to 1, so 0.5 fills half
    // the bar.
    if (status == SyncStatus.Syncing) {
        LinearProgressIndicator(progress = { progress }, modifier = Modifier.fillMaxWidth().padding(top = 8.dp))
    }
    // An empty message draws nothing. The message does not depend on status, so it stays visible
    // after Completed or Failed.
    if (message.isNotEmpty()) {
        Text(
            message,
            Modifier.padding(top = 8.dp),
            color = if (status == SyncStatus.Failed) MaterialTheme.colorScheme.error else Color.Unspecified,
            style = MaterialTheme.typography.bodyMedium
        )
    }
}

/**
 * When a peer has sent data here, reloads what the goods page shows from it, as a QR sync does,
 * then [onDone] clears the note.
 */
@Composable
internal fun RefreshOnReceived(
    confirmation: SyncConfirmation?,
    goodsModel: GoodsModel,
    ticketsModel: TicketsModel,
    discountVM: DiscountVM,
    onDone: () -> Unit,
) {
    // Keyed on confirmation, so each new note triggers one reload. onDone clears the note to null,
    // which restarts the effect, and the null check then returns at once.
    LaunchedEffect(confirmation) {
        if (confirmation == null) return@LaunchedEffect
        // These reloads run one after another in this coroutine, and onDone is called only after
        // all of them finish.
        goodsModel.getGoodList()
        ticketsModel.getTagList()
        ticketsModel.reset()
        discountVM.getDiscountList()
        onDone()
    }
}
