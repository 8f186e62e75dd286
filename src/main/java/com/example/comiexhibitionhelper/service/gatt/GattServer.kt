package com.example.comiexhibitionhelper.service.gatt

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.content.Context
import android.os.ParcelUuid
import android.util.Log
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalContext
import com.example.comiexhibitionhelper.service.hasBluetoothPermissions
import java.util.UUID

/** The sync service: the GATT service, the advertisement and the RFCOMM record all carry it. */
val SYNC_SERVICE_UUID: UUID = UUID.fromString("6d0c5a10-3b1e-4c8a-9a51-2f7c1e0b5a01")

/** A readable characteristic holding this device's Bluetooth name. */
private val DEVICE_NAME_UUID: UUID = UUID.fromString("6d0c5a11-3b1e-4c8a-9a51-2f7c1e0b5a01")

private var gattServer: BluetoothGattServer? = null
private var advertising: AdvertiseCallback? = null
private var gattName: String? = null

private fun manager(context: Context) = context.getSystemService(BluetoothManager::class.java)

private val serverCallback = object : BluetoothGattServerCallback() {
    @SuppressLint("MissingPermission")
    override fun onCharacteristicReadRequest(
        device: BluetoothDevice,
        requestId: Int,
        offset: Int,
        characteristic: BluetoothGattCharacteristic,
    ) {
        val name = (gattName ?: "").toByteArray()
        val value = name.copyOfRange(minOf(offset, name.size), name.size)
        gattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value)
    }

    override fun onConnectionStateChange(device: BluetoothDevice, status: Int, newState: Int) {
        Log.d("GattServer", "${device.address}: state $newState")
    }
}

/** Opens the GATT server with the sync service once; later calls return the same server. */
@SuppressLint("MissingPermission")
fun openGattServer(context: Context): BluetoothGattServer? {
    gattServer?.let { return it }
    val manager = manager(context) ?: return null
    gattName = manager.adapter?.name
    val service = BluetoothGattService(SYNC_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY)
    service.addCharacteristic(
        BluetoothGattCharacteristic(
            DEVICE_NAME_UUID,
            BluetoothGattCharacteristic.PROPERTY_READ,
            BluetoothGattCharacteristic.PERMISSION_READ,
        )
    )
    gattServer = manager.openGattServer(context, serverCallback)?.apply { addService(service) }
    return gattServer
}

/** Opens the GATT server and advertises the sync service, so that nearby devices find this one. */
@SuppressLint("MissingPermission")
fun startAdvertise(context: Context) {
    openGattServer(context)
    if (advertising != null) return
    val advertiser = manager(context)?.adapter?.bluetoothLeAdvertiser ?: return
    val callback = object : AdvertiseCallback() {
        override fun onStartFailure(errorCode: Int) {
            Log.e("GattServer", "广播失败: $errorCode")
            advertising = null
        }
    }
    advertising = callback
    advertiser.startAdvertising(
        AdvertiseSettings.Builder().setConnectable(true).build(),
        AdvertiseData.Builder().addServiceUuid(ParcelUuid(SYNC_SERVICE_UUID)).build(),
        callback,
    )
}

/** Stops advertising and closes the GATT server, if they were started. */
@SuppressLint("MissingPermission")
fun stopAdvertise(context: Context) {
    advertising?.let { manager(context)?.adapter?.bluetoothLeAdvertiser?.stopAdvertising(it) }
    advertising = null
    gattServer?.close()
    gattServer = null
}

/** Opens the GATT server, with its callback, for the screen that calls it (the Tickets page). */
@Composable
fun gattServerCb() {
    val context = LocalContext.current
    LaunchedEffect(Unit) {
        if (hasBluetoothPermissions(context)) openGattServer(context.applicationContext)
    }
}
