/*
 * Renders the list row at a given index as a DeviceItem, reading and writing the shared
 * selectedDevice state and forwarding connect taps to the WiFiSyncVM.
 */
package com.example.comiexhibitionhelper.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.example.comiexhibitionhelper.data.model.WiFiSyncVM
import com.example.comiexhibitionhelper.service.SyncDevice

/**
 * items 的具体结构定义
 * */
class ItemsContent(
    private val items: List<SyncDevice>,
    private val wifiSyncVM: WiFiSyncVM,
    private val selectedDevice: MutableState<SyncDevice?>
) {
    /**
     * 渲染指定索引处的设备项
     * */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {

        // The index must lie within items, or get throws IndexOutOfBoundsException.
        val device = items[index]
        // Compared with ==, so selection follows SyncDevice's equals.
        val isSelected = selectedDevice.value == device

        DeviceItem(
            deviceInfo = device,
            isSelected = isSelected,
            onSelect = { selectedDevice.value = device },
            onConnect = { wifiSyncVM.connectToDevice(device) }    // 实现连接动作
        )
    }
}
