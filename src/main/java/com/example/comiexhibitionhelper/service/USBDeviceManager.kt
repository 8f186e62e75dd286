/*
 * Keeps the list of attached USB devices and a set of selected device IDs as state flows that
 * callers can observe. At construction, the saved ID set is read from PreferencesManager before
 * the first device scan, so each device's selection flag reflects the stored choice. Every later
 * change to the selection is published, written back as a comma-separated string and followed by a
 * fresh scan, which keeps both flows in step. Selecting a device also asks the system for access
 * to it when that access is not already granted.
 */
package com.example.comiexhibitionhelper.service

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbManager
import android.util.Log
import com.example.comiexhibitionhelper.data.model.USBDevice
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * USB设备管理器
 * 负责管理USB设备的数据流，维护选择状态
 */
class USBDeviceManager(private val context: Context) {

    private val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
    private val preferencesManager = PreferencesManager(context)

    private val _usbDevices = MutableStateFlow<List<USBDevice>>(emptyList())
    val usbDevices: StateFlow<List<USBDevice>> = _usbDevices.asStateFlow()

    /**
     * Holds the deviceId values the user picked. Nothing prunes them against the scan, so they can
     * name devices that are not attached now.
     */
    private val _selectedDevices = MutableStateFlow<Set<Int>>(emptySet())
    val selectedDevices: StateFlow<Set<Int>> = _selectedDevices.asStateFlow()

    companion object {
        private const val TAG = "USBDeviceManager"
        private const val SELECTED_DEVICES_KEY = "selected_usb_devices"
        private const val ACTION_USB_PERMISSION = "com.example.comiexhibitionhelper.USB_PERMISSION"
    }

    init {
        // 初始化时加载已保存的设备选择
        loadSelectedDevices()
        // 初始化时刷新设备列表
        refreshDevices()
    }

    /**
     * 刷新设备列表（数据流逻辑）
     */
    fun refreshDevices() {
        try {
            // Each attached device is rebuilt with its selected flag looked up in the current ID
            // set, so this must run again after any selection change.
            val usbList = usbManager.deviceList.values.map { device ->
                USBDevice.fromUsbDevice(
                    device,
                    _selectedDevices.value.contains(device.deviceId)
                )
            }
            _usbDevices.value = usbList
            Log.d(TAG, "发现 ${usbList.size} 个USB设备")
        } catch (e: Exception) {
            Log.e(TAG, "刷新USB设备列表失败", e)
            _usbDevices.value = emptyList()
        }
    }

    /**
     * 切换设备选中状态
     */
    fun toggleDeviceSelection(deviceId: Int) {
        // Works on a copy so the flow receives a new set; mutating the existing instance in place
        // would leave the value equal and emit nothing.
        val currentSelection = _selectedDevices.value.toMutableSet()

        if (currentSelection.contains(deviceId)) {
            currentSelection.remove(deviceId)
        } else {
            currentSelection.add(deviceId)
            // 选中时申请设备权限，发送时才能打开设备
            usbManager.deviceList.values.firstOrNull { it.deviceId == deviceId }
                ?.takeIf { !usbManager.hasPermission(it) }
                ?.let { device ->
                    val intent = Intent(ACTION_USB_PERMISSION).setPackage(context.packageName)
                    // The answer comes back as a broadcast for ACTION_USB_PERMISSION limited to
                    // this app's package. The ID stays selected whether or not access is granted.
                    usbManager.requestPermission(
                        device, PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_MUTABLE)
                    )
                }
        }

        _selectedDevices.value = currentSelection
        saveSelectedDevices()
        refreshDevices() // 刷新设备的选中标记
    }

    /**
     * 获取当前选中的USB设备列表
     */
    fun getSelectedDevices(): List<USBDevice> {
        // Reads the flags from the last scan, so saved IDs for devices that are not currently
        // attached are not returned.
        return _usbDevices.value.filter { it.isSelected }
    }

    /**
     * 保存选中的设备ID列表
     */
    private fun saveSelectedDevices() {
        // For example, the set {3, 7} is stored as "3,7". The launched write is not awaited.
        val deviceIdsString = _selectedDevices.value.joinToString(",")
        // Written off the calling (main) thread: DataStore runs an edit in its caller's context, so
        // blocking the main thread on it waits forever behind an edit the main thread has queued.
        CoroutineScope(Dispatchers.IO).launch {
            preferencesManager.editString(SELECTED_DEVICES_KEY, deviceIdsString)
        }
    }

    /**
     * 加载保存的设备选择状态
     */
    private fun loadSelectedDevices() {
        runBlocking {
            val deviceIdsString = preferencesManager.getString(SELECTED_DEVICES_KEY) ?: ""
            val selectedIds = if (deviceIdsString.isNotEmpty()) {
                // Entries that are not integers are dropped, so "3,x,7" loads as {3, 7}.
                deviceIdsString.split(",").mapNotNull { it.toIntOrNull() }.toSet()
            } else {
                emptySet()
            }
            _selectedDevices.value = selectedIds
        }
    }

    /**
     * 清空所有选择
     */
    fun clearSelectedDevices() {
        _selectedDevices.value = emptySet()
        saveSelectedDevices()
        refreshDevices()
    }
}
