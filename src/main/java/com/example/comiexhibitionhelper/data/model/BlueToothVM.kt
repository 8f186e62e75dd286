package com.example.comiexhibitionhelper.data.model

import android.annotation.SuppressLint
import android.app.Application
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import com.dantsu.escposprinter.BluetoothConnection
import com.dantsu.escposprinter.EscPosPrinter
import com.example.comiexhibitionhelper.service.PreferencesKeys
import com.example.comiexhibitionhelper.service.PreferencesManager
import com.example.comiexhibitionhelper.ui.pages.ordermode.printTicketReceipt
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The Bluetooth receipt printer: the paired devices to choose it from, the choice kept in the
 * settings, and printing on it. Printing blocks on the socket, so callers run it off the main
 * thread.
 */
class BlueToothVM(application: Application) : AndroidViewModel(application) {
    private val preferencesManager = PreferencesManager(application)

    // 已配对设备
    private val _bondedDevices = MutableStateFlow<List<BluetoothDevice>>(emptyList())
    val bondedDevices = _bondedDevices.asStateFlow()

    // 选中的打印机地址
    private val _printerAddress = MutableStateFlow<String?>(null)
    val printerAddress = _printerAddress.asStateFlow()

    private fun adapter() =
        (getApplication<Application>().getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter

    @SuppressLint("MissingPermission")
    private fun pairedDevices(): List<BluetoothDevice> =
        adapter()?.takeIf { it.isEnabled }?.bondedDevices?.sortedBy { it.name ?: "" } ?: emptyList()

    /** Lists the paired devices and the stored printer choice (needs BLUETOOTH_CONNECT). */
    suspend fun loadPrinters() {
        _bondedDevices.value = pairedDevices()
        _printerAddress.value = preferencesManager.getString(PreferencesKeys.BlueToothPrinter.value)
    }

    suspend fun selectPrinter(address: String) {
        _printerAddress.value = address
        preferencesManager.editString(PreferencesKeys.BlueToothPrinter.value, address)
    }

    /** The chosen printer while it is still paired, else the first paired imaging device. */
    suspend fun findFirstAvailablePrinter(): BluetoothDevice? {
        val devices = pairedDevices()
        val chosen = preferencesManager.getString(PreferencesKeys.BlueToothPrinter.value)
        return devices.find { it.address == chosen }
            ?: devices.find { it.bluetoothClass?.majorDeviceClass == BluetoothClass.Device.Major.IMAGING }
    }

    /** Connects to the printer; with none found or the connection refused, onError runs and null is returned. */
    suspend fun connectPrinter(onError: () -> Unit): EscPosPrinter? {
        return try {
            val device = findFirstAvailablePrinter() ?: throw IllegalStateException("no printer")
            EscPosPrinter(BluetoothConnection(device).connect())
        } catch (e: Exception) {
            Log.e("BlueToothVM", "连接打印机失败", e)
            onError()
            null
        }
    }

    /** Prints the ticket's receipt; a null ticket prints an empty one, as the printer page's test print. */
    suspend fun printTicket(ticket: Ticket?, context: AppUIContext) {
        printTicketReceipt(this, ticket, context)
    }
}
