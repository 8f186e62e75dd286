/*
 * Bundles one device with the screen's state holders into a no-argument callback that forwards to
 * selectDevice.
 */
package com.example.comiexhibitionhelper.ui.pages.bluetooth

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.comiexhibitionhelper.service.PreferencesManager

class SelectDeviceAction(
    private val device: PairedBluetoothDevice,
    private val context: Context,
    private val selectedDevices: MutableState<List<PairedBluetoothDevice>>,
    private val pairedDevices: MutableState<List<PairedBluetoothDevice>>,
    private val preferencesManager: PreferencesManager
) : () -> Unit {
    override fun invoke() {
        // Arguments follow selectDevice's order: context, both lists, preferences, then device.
        selectDevice(
            context,
            selectedDevices,
            pairedDevices,
            preferencesManager,
            device
        )
    }
}
