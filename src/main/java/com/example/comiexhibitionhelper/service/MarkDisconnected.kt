/*
 * Sets the service's connection status value to Disconnected through an extension function.
 */
package com.example.comiexhibitionhelper.service

/**
 * 标记为已断开连接状态
 */
suspend fun BluetoothSyncService.markDisconnected() {
    _connectionStatus.value = ConnectionStatus.Disconnected
}
