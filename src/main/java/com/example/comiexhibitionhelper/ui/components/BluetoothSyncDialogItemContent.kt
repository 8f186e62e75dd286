/*
 * Renders one row of the Bluetooth device list. It takes the device at the given index from the
 * list and marks the row selected when its address matches the shared selected-device state.
 * Tapping the row writes that device into the state, and the row's action asks the view model to
 * connect to it.
 */
package com.example.comiexhibitionhelper.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.example.comiexhibitionhelper.data.model.BluetoothSyncVM
import com.example.comiexhibitionhelper.service.BluetoothSyncDevice

// Item content of the device list in BluetoothSyncDialog
class BluetoothSyncDialogItemContent(
  private val items: List<BluetoothSyncDevice>,
  private val bluetoothSyncVM: BluetoothSyncVM,
  private val selectedDevice: MutableState<BluetoothSyncDevice?>
) {
  @Composable
  operator fun invoke(scope: LazyItemScope, index: Int) {
    val item = items[index]
    // Selection compares addresses, not object identity. A new device object with the same address
    // stays highlighted, and a null selection highlights no row.
    val isSelected = selectedDevice.value?.address == item.address
    val onSelect = remember(item) {
        { selectedDevice.value = item }
    }
    val onDeviceAction = remember(bluetoothSyncVM, item) {
        { bluetoothSyncVM.connectToDevice(item) }
    }

    BluetoothDeviceItem(item = item, isSelected = isSelected, onSelect = onSelect, onDeviceAction = onDeviceAction)
  }
}
