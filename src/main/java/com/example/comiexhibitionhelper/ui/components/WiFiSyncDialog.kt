/*
 * Builds the Wi-Fi sync dialog as a view over WiFiSyncVM: each flow the view model exposes is
 * collected into state, and the buttons call back into the view model. Only the chosen device and
 * the typed address live in the dialog itself. The sync button sends the caller's goods list to
 * the chosen device. It is enabled only when a device is chosen, the list is non-empty and no sync
 * is running.
 */
package com.example.comiexhibitionhelper.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.example.comiexhibitionhelper.data.model.DiscountVM
import com.example.comiexhibitionhelper.data.model.Good
import com.example.comiexhibitionhelper.data.model.GoodsModel
import com.example.comiexhibitionhelper.data.model.TicketsModel
import com.example.comiexhibitionhelper.data.model.WiFiSyncVM
import com.example.comiexhibitionhelper.service.SyncDevice
import com.example.comiexhibitionhelper.service.SyncStatus
import com.example.comiexhibitionhelper.ui.components.ComposableSingletonsWiFiSyncDialogKt as Slots

/**
 * Sends [goods] (and this group's discounts) to a device on the local network: found by a scan or
 * reached at a typed IP address. Starting the service lets other devices send here; what arrives
 * refreshes the goods, tags and discounts. While a sync runs, cancel stops it.
 */
@Composable
fun WiFiSyncDialog(
    wiFiSyncVM: WiFiSyncVM,
    goodsModel: GoodsModel,
    ticketsModel: TicketsModel,
    discountVM: DiscountVM,
    goods: List<Good>,
    onDismiss: () -> Unit,
) {
    val devices by wiFiSyncVM.discoveredDevices.collectAsState()
    val status by wiFiSyncVM.syncStatus.collectAsState()
    val progress by wiFiSyncVM.syncProgress.collectAsState()
    val message by wiFiSyncVM.syncMessage.collectAsState()
    val cancellable by wiFiSyncVM.isSyncCancellable.collectAsState()
    val scanning by wiFiSyncVM.isScanning.collectAsState()
    val serverAddress by wiFiSyncVM.serverAddress.collectAsState()
    val confirmation by wiFiSyncVM.syncConfirmation.collectAsState()
    // The chosen device and the typed address reach the view model only when connect or sync is
    // pressed.
    val selectedDevice = remember { mutableStateOf<SyncDevice?>(null) }
    val ipAddress = remember { mutableStateOf("") }

    // The lambda given to RefreshOnReceived calls clearSyncConfirmation, so resetting the
    // confirmation is left to that helper.
    RefreshOnReceived(confirmation, goodsModel, ticketsModel, discountVM) { wiFiSyncVM.clearSyncConfirmation() }

    // While a sync can be cancelled, an outside tap does nothing and the dismiss button cancels
    // instead of closing. Once cancellable is false, both close the dialog.
    AlertDialog(
        onDismissRequest = { if (!cancellable) onDismiss() },
        title = Slots.titleText,
        text = {
            Column {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // A null serverAddress decides both the status text and which of start and
                    // stop is offered.
                    Text(serverAddress?.let { "本机: $it" } ?: "同步服务未启动", Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
                    if (serverAddress == null) {
                        TextButton(onClick = { wiFiSyncVM.startServer() }, content = Slots.startButton)
                    } else {
                        TextButton(onClick = { wiFiSyncVM.stopServer() }, content = Slots.stopButton)
                    }
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(
                        ipAddress.value,
                        { ipAddress.value = it.filter { c -> c.isDigit() || c == '.' } },
                        Modifier.weight(1f),
                        label = Slots.ipAddressLabel,
                        placeholder = Slots.ipExampleText,
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    )
                    Spacer(Modifier.width(12.dp))
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        // The port is shown as a fixed label and value, with no field to change
                        // it.
                        ProvideTextStyle(MaterialTheme.typography.labelSmall, Slots.portLabel)
                        Slots.portValue()
                    }
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Connect builds a SyncDevice with the typed text as both of its first two
                    // arguments. It is enabled as soon as the field holds any non-blank text.
                    TextButton(
                        onClick = { wiFiSyncVM.connectToDevice(SyncDevice(ipAddress.value, ipAddress.value)) },
                        enabled = ipAddress.value.isNotBlank(),
                        content = Slots.connectButton
                    )
                    Spacer(Modifier.weight(1f))
                    // The spinner and the disabled scan button both follow isScanning, so another
                    // scan cannot start until the view model reports the current one done.
                    if (scanning) CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
                    TextButton(onClick = { wiFiSyncVM.scanDevices() }, enabled = !scanning, content = Slots.scanButton)
                }
                Text("将同步 ${goods.size} 个商品", style = MaterialTheme.typography.bodySmall)
                if (devices.isEmpty()) {
                    Text("暂无设备，请扫描或输入对方的IP地址", Modifier.padding(vertical = 8.dp))
                } else {
                    // The list is capped at 200 dp so that a long scan result scrolls inside the
                    // dialog. Rows are keyed by ip:port, and LazyColumn requires unique keys, so
                    // the list must not hold the same pair twice.
                    LazyColumn(Modifier.heightIn(max = 200.dp)) {
                        items(
                            devices.size,
                            ItemsKey({ "${it.ipAddress}:${it.port}" }, devices),
                            ItemsContentType(ItemsDefaultContentType, devices),
                        ) { ItemsContent(devices, wiFiSyncVM, selectedDevice)(this, it) }
                    }
                }
                SyncProgress(status, progress, message)
            }
        },
        confirmButton = {
            TextButton(
                onClick = { selectedDevice.value?.let { wiFiSyncVM.syncGoodsToDevice(it, goods) } },
                enabled = selectedDevice.value != null && goods.isNotEmpty() && status != SyncStatus.Syncing,
                content = Slots.syncButton
            )
        },
        dismissButton = {
            TextButton(onClick = { if (cancellable) wiFiSyncVM.cancelSync() else onDismiss() }, content = Slots.cancelButton)
        },
    )
}

/** A device row: tap to choose it; connect checks that it still answers. */
@Composable
fun DeviceItem(
    deviceInfo: SyncDevice,
    isSelected: Boolean,
    onSelect: () -> Unit,
    onConnect: () -> Unit,
) {
    // The row and its radio button both call onSelect. The connect button has its own click
    // handler, and since the innermost clickable takes the tap, it does not select the row.
    Row(Modifier.fillMaxWidth().clickable(onClick = onSelect), verticalAlignment = Alignment.CenterVertically) {
        RadioButton(selected = isSelected, onClick = onSelect)
        Column(Modifier.weight(1f)) {
            Text(deviceInfo.name, style = MaterialTheme.typography.bodyLarge)
            Text("${deviceInfo.ipAddress}:${deviceInfo.port}", style = MaterialTheme.typography.bodySmall)
        }
        TextButton(onClick = onConnect, content = Slots.connectSmallButton)
    }
}
