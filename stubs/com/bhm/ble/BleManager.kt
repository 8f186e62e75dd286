/*
 * Stand-in for com.bhm.ble (BleCore, a BLE library that no registry serves): only the members the
 * app calls, written over Android's own BluetoothLeScanner.
 */
package com.bhm.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.ParcelUuid
import java.util.UUID

@SuppressLint("MissingPermission")
class BleManager private constructor() {
    private val scans = mutableListOf<ScanCallback>()

    private val scanner get() = BluetoothAdapter.getDefaultAdapter()?.bluetoothLeScanner

    /** Scans for devices advertising [serviceUuid]; [onFound] gets each result until stopScan. */
    fun startScan(serviceUuid: UUID, onFound: (BluetoothDevice) -> Unit) {
        val scanner = scanner ?: return
        val callback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) = onFound(result.device)
        }
        synchronized(scans) { scans += callback }
        scanner.startScan(
            listOf(ScanFilter.Builder().setServiceUuid(ParcelUuid(serviceUuid)).build()),
            ScanSettings.Builder().build(),
            callback,
        )
    }

    fun stopScan() {
        val stopped = synchronized(scans) { scans.toList().also { scans.clear() } }
        if (stopped.isNotEmpty()) scanner?.let { scanner -> stopped.forEach { scanner.stopScan(it) } }
    }

    /** Ends everything the manager holds; this stand-in holds scans only, no connections. */
    fun closeAll() = stopScan()

    companion object {
        private val instance = BleManager()

        fun get(): BleManager = instance
    }
}
