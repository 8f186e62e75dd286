package com.example.comiexhibitionhelper.ui.pages.bluetooth

/**
 * 蓝牙设备数据类
 */
data class PairedBluetoothDevice(
    val name: String,
    val address: String,
    val isSelected: Boolean = false
)
