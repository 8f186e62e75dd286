/*
 * Persists the Bluetooth device toggle to preferences under its key, with no checks or UI
 * feedback.
 */
package com.example.comiexhibitionhelper.ui.pages.ordermode

import com.example.comiexhibitionhelper.service.PreferencesKeys
import com.example.comiexhibitionhelper.service.PreferencesManager

suspend fun saveBluetoothDeviceEnabled(
  preferencesManager: PreferencesManager,
  enabled: Boolean
) {
  preferencesManager.editBoolean(
    PreferencesKeys.BluetoothDeviceEnabled.value,
    enabled
  )
}
