/*
 * Mirrors an Android USB device's identifiers with a selection flag, converting from a live
 * UsbDevice and back through the UsbManager's current device list.
 */
package com.example.comiexhibitionhelper.data.model

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager

data class USBDevice(
    val deviceId: Int,
    val deviceName: String,
    val vendorId: Int,
    val productId: Int,
    val isSelected: Boolean = false
) {
    companion object {
        /**
         * Copies the platform device's identifiers, and a null deviceName becomes a fixed
         * placeholder.
         */
        fun fromUsbDevice(usbDevice: UsbDevice, isSelected: Boolean = false): USBDevice {
            return USBDevice(
                deviceId = usbDevice.deviceId,
                deviceName = usbDevice.deviceName ?: "Unknown Device",
                vendorId = usbDevice.vendorId,
                productId = usbDevice.productId,
                isSelected = isSelected
            )
        }
    }

    /**
     * Looks the device up again by deviceId and returns null when no attached device matches.
     */
    fun toUsbDevice(usbManager: UsbManager): UsbDevice? {
        val deviceList = usbManager.deviceList
        // The device list is keyed by device name, so match on the id instead
        return deviceList.values.firstOrNull { it.deviceId == deviceId }
    }
}
