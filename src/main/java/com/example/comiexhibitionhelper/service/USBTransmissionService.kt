/*
 * Sends a JSON snapshot of tickets and their goods to each requested USB device by bulk transfer,
 * then reports the outcome through callbacks. For each device, transmitTransmit finds it by ID in
 * the system device list and checks permission. It then opens a connection, claims an interface,
 * writes the payload to one endpoint and reads an optional reply from another, and finally
 * releases and closes. prepareOrderData builds nested maps, and the private toJsonElement
 * extension turns them into the JSON string. isDeviceAvailable and getAvailableDevices use the
 * same lookup-and-permission check without opening a connection.
 */
package com.example.comiexhibitionhelper.service

import android.content.Context
import android.hardware.usb.UsbManager
import android.util.Log

import com.example.comiexhibitionhelper.data.model.USBDevice
import com.example.comiexhibitionhelper.data.model.room.Ticket
import com.example.comiexhibitionhelper.data.model.room.TicketGood

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * USB数据传输服务
 * 负责向USB设备传输订单数据
 */
class USBTransmissionService(private val context: Context) {

    companion object {
        private const val TAG = "USBTransmissionService"
        private const val USB_VENDOR_ID = 0x1234  // USB厂商ID
        private const val USB_PRODUCT_ID = 0x5678 // USB产品ID
        /**
         * These are indices into the claimed interface's endpoint list as passed to getEndpoint,
         * so the interface needs at least three endpoints for index 2 to exist.
         */
        private const val USB_ENDPOINT_OUT = 1    // USB输出端点
        private const val USB_ENDPOINT_IN = 2     // USB输入端点
        private const val USB_INTERFACE = 0       // USB接口
    }

    private val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager

    /**
     * 传输订单数据到USB设备
     */
    suspend fun transmitOrderData(
        usbDevices: List<USBDevice>,
        tickets: List<Ticket>,
        ticketGoods: List<TicketGood>,
        onSuccess: (String) -> Unit,
        onError: (String) -> Unit
    ) {
        // The loop runs on the IO dispatcher because each bulkTransfer can block until its
        // timeout. onSuccess and onError are called from this IO context, not the caller's.
        withContext(Dispatchers.IO) {
            try {
                Log.d(TAG, "开始传输订单数据到 ${usbDevices.size} 个USB设备")
                
                var successCount = 0
                val errors = mutableListOf<String>()
                
                // Devices are handled one at a time. A failure adds a message to errors, and
                // return@forEach moves on to the next device instead of stopping the batch.
                usbDevices.forEach { usbDevice ->
                    try {
                        Log.d(TAG, "传输数据到设备: ${usbDevice.deviceName} (ID: ${usbDevice.deviceId})")
                        
                        // 设备列表以设备名为键，按设备ID查找
                        val deviceList = usbManager.deviceList
                        // The match uses deviceId alone and takes the first attached device with
                        // that ID. A device unplugged since it was listed falls into the null
                        // branch.
                        val device = deviceList.values.firstOrNull { it.deviceId == usbDevice.deviceId }
                        if (device == null) {
                            Log.w(TAG, "设备不存在: ${usbDevice.deviceName}")
                            errors.add("设备不存在: ${usbDevice.deviceName}")
                            return@forEach
                        }
                        
                        // 检查设备权限
                        if (!usbManager.hasPermission(device)) {
                            Log.w(TAG, "设备无权限: ${usbDevice.deviceName}")
                            errors.add("设备无权限: ${usbDevice.deviceName}")
                            return@forEach
                        }
                        
                        // 打开设备连接
                        val connection = usbManager.openDevice(device)
                        if (connection == null) {
                            Log.w(TAG, "无法打开设备连接: ${usbDevice.deviceName}")
                            errors.add("无法打开设备连接: ${usbDevice.deviceName}")
                            return@forEach
                        }
                        
                        // The finally block runs on every exit from here, including the
                        // return@forEach after a failed claim, so an opened connection is always
                        // closed. Each cleanup step has its own catch, so a failing release cannot
                        // skip close.
                        try {
                            // 获取USB接口
                            val usbInterface = device.getInterface(USB_INTERFACE)
                            
                            // 声明接口
                            if (!connection.claimInterface(usbInterface, true)) {
                                Log.w(TAG, "无法声明接口: ${usbDevice.deviceName}")
                                errors.add("无法声明接口: ${usbDevice.deviceName}")
                                return@forEach
                            }
                            
                            // 准备传输数据
                            val orderData = prepareOrderData(tickets, ticketGoods)
                            val orderBytes = orderData.toByteArray(Charsets.UTF_8)
                            Log.d(TAG, "准备传输数据大小: ${orderBytes.size} bytes")
                            
                            // 发送数据
                            val transferred = connection.bulkTransfer(
                                usbInterface.getEndpoint(USB_ENDPOINT_OUT),
                                orderBytes,
                                orderBytes.size,
                                5000 // 5秒超时
                            )
                            
                            // Any non-negative count is a success, even a zero-byte write. The
                            // device is counted before the reply is read, so a missing reply does
                            // not undo it.
                            if (transferred >= 0) {
                                Log.d(TAG, "数据传输成功: ${usbDevice.deviceName}, 传输字节数: $transferred")
                                successCount++
                                
                                // 读取设备响应
                                val responseBuffer = ByteArray(1024)
                                // The reply is only logged. It reads up to 1024 bytes within 3
                                // seconds, and a zero or negative length is ignored.
                                val responseLength = connection.bulkTransfer(
                                    usbInterface.getEndpoint(USB_ENDPOINT_IN),
                                    responseBuffer,
                                    responseBuffer.size,
                                    3000 // 3秒超时
                                )
                                
                                if (responseLength > 0) {
                                    val response = String(responseBuffer, 0, responseLength)
                                    Log.d(TAG, "设备响应: $response")
                                }
                            } else {
                                Log.w(TAG, "数据传输失败: ${usbDevice.deviceName}, 错误码: $transferred")
                                errors.add("数据传输失败: ${usbDevice.deviceName}")
                            }
                            
                        } finally {
                            // 释放接口
                            try {
                                connection.releaseInterface(device.getInterface(USB_INTERFACE))
                            } catch (e: Exception) {
                                Log.w(TAG, "释放接口失败: ${e.message}")
                            }
                            
                            // 关闭连接
                            try {
                                connection.close()
                            } catch (e: Exception) {
                                Log.w(TAG, "关闭连接失败: ${e.message}")
                            }
                        }
                        
                    } catch (e: Exception) {
                        Log.e(TAG, "传输到设备失败: ${usbDevice.deviceName}", e)
                        errors.add("传输失败: ${usbDevice.deviceName} - ${e.message}")
                    }
                }
                
                // 返回结果
                if (successCount > 0) {
                    val message = if (errors.isEmpty()) {
                        "成功传输到 $successCount 个设备"
                    } else {
                        "成功传输到 $successCount 个设备，失败 ${errors.size} 个"
                    }
                    onSuccess(message)
                } else {
                    // This branch is also reached when usbDevices is empty. In that case the
                    // joined list is empty and only the prefix is reported.
                    onError("所有设备传输失败: ${errors.joinToString("; ")}")
                }
                
            } catch (e: Exception) {
                // This catches anything thrown outside the per-device try. That includes an
                // exception from onSuccess itself, in which case onError is called after it.
                Log.e(TAG, "USB传输服务异常", e)
                onError("USB传输服务异常: ${e.message}")
            }
        }
    }

    /**
     * 准备订单数据
     */
    private fun prepareOrderData(
        tickets: List<Ticket>,
        ticketGoods: List<TicketGood>
    ): String {
        return try {
            // The top level holds a fixed type tag, the send time in epoch milliseconds and two
            // arrays. Goods are tied to tickets only through ticketId.
            val orderData = mapOf(
                "type" to "ORDER_DATA",
                "timestamp" to System.currentTimeMillis(),
                "tickets" to tickets.map { ticket ->
                    mapOf(
                        "id" to ticket.id,
                        "groupId" to ticket.groupId,
                        "total" to ticket.total,
                        "createTime" to ticket.createTime,
                        "remark" to ticket.remark,
                        "customId" to ticket.customId,
                        "uuid" to ticket.uuid,
                        "reductionPrice" to ticket.reductionPrice
                    )
                },
                "ticketGoods" to ticketGoods.map { ticketGood ->
                    mapOf(
                        "id" to ticketGood.id,
                        "ticketId" to ticketGood.ticketId,
                        "number" to ticketGood.number,
                        "goodId" to ticketGood.goodId,
                        "remark" to ticketGood.remark
                    )
                }
            )
            
            orderData.toJsonElement().toString()
        } catch (e: Exception) {
            // On failure a one-field JSON error object is returned instead, and the caller still
            // sends it as the payload.
            Log.e(TAG, "准备订单数据失败", e)
            "{\"error\": \"数据准备失败: ${e.message}\"}"
        }
    }

    /** The maps, lists and values of the order as JSON (kotlinx.serialization has no serializer for Any). */
    private fun Any?.toJsonElement(): JsonElement = when (this) {
        // Maps and lists recurse, and map keys become strings via toString. Null becomes JSON
        // null, numbers and booleans keep their JSON types, and any other value, such as a string
        // remark, becomes a quoted string from toString.
        null -> JsonNull
        is Map<*, *> -> JsonObject(entries.associate { (key, value) -> key.toString() to value.toJsonElement() })
        is List<*> -> JsonArray(map { it.toJsonElement() })
        is Number -> JsonPrimitive(this)
        is Boolean -> JsonPrimitive(this)
        else -> JsonPrimitive(toString())
    }

    /**
     * 检查USB设备是否可用
     */
    fun isDeviceAvailable(usbDevice: USBDevice): Boolean {
        return try {
            // Available means attached under that ID and already granted permission. No permission
            // is requested, and any exception counts as unavailable.
            val device = usbManager.deviceList.values.firstOrNull { it.deviceId == usbDevice.deviceId }
            device != null && usbManager.hasPermission(device)
        } catch (e: Exception) {
            Log.e(TAG, "检查设备可用性失败", e)
            false
        }
    }

    /**
     * 获取所有可用的USB设备
     */
    fun getAvailableDevices(): List<USBDevice> {
        return try {
            // Devices without permission are skipped, and mapNotNull also drops any null that
            // fromUsbDevice returns. If an exception is thrown, the caller gets an empty list
            // rather than a partial one.
            usbManager.deviceList.values.mapNotNull { device ->
                if (usbManager.hasPermission(device)) {
                    USBDevice.fromUsbDevice(device)
                } else {
                    null
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "获取可用设备失败", e)
            emptyList()
        }
    }
}
