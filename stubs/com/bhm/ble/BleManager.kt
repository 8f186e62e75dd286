/*
 * Stand-in for com.bhm.ble (the BleCore Bluetooth LE library), which no registry here serves:
 * only the members the app calls.
 */
package com.bhm.ble

class BleManager private constructor() {
    fun stopScan() {
    }

    fun closeAll() {
    }

    companion object {
        private val instance = BleManager()

        fun get(): BleManager = instance
    }
}
