package com.example.comiexhibitionhelper.service

import android.content.Context

/**
 * Syncs goods and tickets with other devices over Bluetooth; GlobalStore holds the one instance.
 */
class BluetoothSyncService(private val context: Context) {
    fun stopSyncService() {
    }
}
