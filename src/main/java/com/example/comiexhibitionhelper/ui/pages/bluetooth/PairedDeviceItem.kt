package com.example.comiexhibitionhelper.ui.pages.bluetooth

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.example.comiexhibitionhelper.service.PreferencesManager
import com.example.comiexhibitionhelper.service.smartTheme

/**
 * 已配对设备列表项组件
 * 负责显示单个设备的详细信息和交互
 */
internal fun LazyListScope.pairedDeviceItems(
    items: List<PairedBluetoothDevice>,
    preferencesManager: PreferencesManager,
    context: Context,
    selectedDevices: MutableState<List<PairedBluetoothDevice>>,
    pairedDevices: MutableState<List<PairedBluetoothDevice>>
) {
    items(items) { device ->
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    top = 2.dp,
                    bottom = 10.dp
                )
                .clickable(
                    onClick = remember(preferencesManager, context, device) {
                        // The handler is built inside remember, so a new SelectDeviceAction is
                        // made only when preferencesManager, context or device changes.
                        // Because device is a data class, a changed isSelected gives a new key and
                        // a fresh handler. selectedDevices and pairedDevices are not keys; the
                        // handler keeps the same state holders.
                        SelectDeviceAction(
                            device,
                            context,
                            selectedDevices,
                            pairedDevices,
                            preferencesManager
                        )
                    }
                ),
            colors = CardDefaults.cardColors(
                containerColor = if (device.isSelected) {
                    // The colour follows device.isSelected, not selectedDevices, so the items
                    // passed in must carry the updated flag for the highlight to change.
                    MaterialTheme.colorScheme.primaryContainer
                } else {
                    MaterialTheme.colorScheme.surface.smartTheme(Color.White)
                }
            ),
            elevation = CardDefaults.cardElevation(
                defaultElevation = 4.dp
            ),
            // 卡片内容
            content = { with(DeviceListItemContent(device)) { invoke() } }
        )
    }
}
