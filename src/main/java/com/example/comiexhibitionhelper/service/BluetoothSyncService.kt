package com.example.comiexhibitionhelper.service

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothServerSocket
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.core.content.ContextCompat
import com.bhm.ble.BleManager
import com.example.comiexhibitionhelper.data.model.GlobalStore
import com.example.comiexhibitionhelper.data.model.SyncGood
import com.example.comiexhibitionhelper.data.model.SyncTicket
import com.example.comiexhibitionhelper.data.model.SyncTicketData
import com.example.comiexhibitionhelper.data.model.SyncTicketGood
import com.example.comiexhibitionhelper.data.model.room.Good
import com.example.comiexhibitionhelper.data.model.room.Ticket
import com.example.comiexhibitionhelper.data.model.room.TicketGood
import com.example.comiexhibitionhelper.service.gatt.SYNC_SERVICE_UUID
import com.example.comiexhibitionhelper.service.gatt.startAdvertise
import com.example.comiexhibitionhelper.service.gatt.stopAdvertise
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.IOException
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json

/** A device the sync can reach: a paired device, or one found advertising the sync service. */
data class BluetoothSyncDevice(
    val name: String,
    val address: String,
    val isAvailable: Boolean = true,
)

/** A device reached over the local network (Wi-Fi sync). */
data class SyncDevice(
    val name: String,
    val ipAddress: String,
    val port: Int = 8080,
)

enum class SyncStatus { Idle, Running, Syncing, Completed, Failed, Cancelled }

enum class ConnectionStatus { Disconnected, Connecting, Connected }

/** What a peer has just sent to this device: who, what and how many new rows were stored. */
data class SyncConfirmation(
    val deviceName: String,
    val type: SyncRequestType?,
    val count: Int,
)

/** The runtime permissions the Bluetooth sync needs on this Android version. */
fun bluetoothPermissions(): List<String> =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        listOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE)
    } else {
        listOf(Manifest.permission.ACCESS_FINE_LOCATION)
    }

fun hasBluetoothPermissions(context: Context): Boolean = bluetoothPermissions().all {
    ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
}

/**
 * Syncs goods and tickets with other devices over Bluetooth; GlobalStore holds the one instance.
 * Each device listens on an RFCOMM channel under [SYNC_SERVICE_UUID] (and advertises that UUID
 * with a GATT server, see service.gatt) and connects to a peer's channel to send. A message is one
 * line of JSON, a [SyncResponse] whose data carries the payload; the peer answers each with one.
 * [database] is where received data is stored and what a send reads: GlobalStore's by default.
 */
@SuppressLint("MissingPermission")
class BluetoothSyncService(
    context: Context,
    private val database: () -> AppDatabase? = { GlobalStore.db.value },
) {
    /** The application's context: GlobalStore keeps this service beyond any one screen. */
    val context: Context = context.applicationContext

    private val _syncStatus = MutableStateFlow(SyncStatus.Idle)
    val syncStatus = _syncStatus.asStateFlow()

    private val _discoveredDevices = MutableStateFlow<List<BluetoothSyncDevice>>(emptyList())
    val discoveredDevices = _discoveredDevices.asStateFlow()

    internal val _connectionStatus = MutableStateFlow(ConnectionStatus.Disconnected)
    val connectionStatus = _connectionStatus.asStateFlow()

    private val _syncConfirmation = MutableStateFlow<SyncConfirmation?>(null)
    val syncConfirmation = _syncConfirmation.asStateFlow()

    private val _syncSuccessMessage = MutableStateFlow("")
    val syncSuccessMessage = _syncSuccessMessage.asStateFlow()

    /** 0f to 1f. */
    private val _syncProgress = MutableStateFlow(0f)
    val syncProgress = _syncProgress.asStateFlow()

    private val _syncMessage = MutableStateFlow("")
    val syncMessage = _syncMessage.asStateFlow()

    private val _isSyncCancellable = MutableStateFlow(false)
    val isSyncCancellable = _isSyncCancellable.asStateFlow()

    private var onSyncCompleted: (() -> Unit)? = null
    private var onShowToast: ((String) -> Unit)? = null

    private val adapter get() = context.getSystemService(BluetoothManager::class.java)?.adapter

    /** The listening side: the server socket and the coroutines serving each peer. */
    private val server = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    internal var serverSocket: BluetoothServerSocket? = null
    private var serverJob: Job? = null

    /** The sending side: one sync at a time over one outgoing connection. */
    private val syncs = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val syncLock = Mutex()
    private var link: Link? = null

    private class Link(val address: String, val socket: BluetoothSocket) {
        val reader: BufferedReader by lazy { socket.inputStream.bufferedReader() }
        val writer: BufferedWriter by lazy { socket.outputStream.bufferedWriter() }
    }

    /** Listens for peers, advertises this device and lists the devices to sync with. */
    fun startSyncService() {
        if (serverJob?.isActive == true) return
        val socket = try {
            adapter?.listenUsingRfcommWithServiceRecord(SERVICE_NAME, SYNC_SERVICE_UUID)
        } catch (e: Exception) {
            Log.e(TAG, "启动同步服务失败", e)
            null
        }
        if (socket == null) {
            _syncMessage.value = "启动同步服务失败"
            return
        }
        serverSocket = socket
        if (hasBluetoothPermissions(context)) startAdvertise(context)
        startDeviceDiscovery()
        _syncStatus.value = SyncStatus.Running
        serverJob = server.launch {
            while (isActive) {
                val peer = try {
                    runInterruptible { socket.accept() }
                } catch (e: IOException) {
                    Log.d(TAG, "同步服务已停止监听", e)
                    break
                }
                launch { serve(peer) }
            }
        }
    }

    fun stopSyncService() {
        cancelSync()
        serverJob?.cancel()
        serverSocket?.close()
        serverSocket = null
        serverJob = null
        BleManager.get().stopScan()
        stopAdvertise(context)
        _syncStatus.value = SyncStatus.Idle
    }

    /** Stops the running sync; its connection is closed. */
    fun cancelSync() {
        syncs.coroutineContext.cancelChildren()
        link?.socket?.close()
    }

    /** Lists the paired devices, then adds each device found advertising the sync service. */
    fun startDeviceDiscovery() {
        val adapter = adapter ?: return
        _discoveredDevices.value = adapter.bondedDevices.orEmpty().map { it.toSyncDevice() }
        BleManager.get().stopScan()
        BleManager.get().startScan(SYNC_SERVICE_UUID) { found ->
            _discoveredDevices.update { list ->
                if (list.any { it.address == found.address }) list else list + found.toSyncDevice()
            }
        }
    }

    private fun BluetoothDevice.toSyncDevice() = BluetoothSyncDevice(name ?: address, address)

    suspend fun connectToDevice(device: BluetoothSyncDevice, onConnected: () -> Unit, onError: (String) -> Unit) {
        syncs.launch {
            syncLock.withLock {
                try {
                    connect(device)
                    onConnected()
                } catch (e: Exception) {
                    if (e is CancellationException) throw e
                    closeLink()
                    onError(e.message ?: e.toString())
                }
            }
        }.join()
    }

    /** Sends the goods, then this group's discounts (their good by uuid), to the device. */
    suspend fun syncGoodsToDevice(
        device: BluetoothSyncDevice,
        goods: List<Good>,
        onSuccess: () -> Unit,
        onError: (String) -> Unit,
    ) = runSync(device, onSuccess, onError) {
        val syncGoods = goods.map { SyncGood(it.id ?: 0, it.name, it.price, it.stock, setIds = it.setIds, remark = it.remark, uuid = it.uuid) }
        sendGoods(syncGoods, database(), _syncProgress, _syncMessage, ::request)
        _syncSuccessMessage.value = "已同步 ${goods.size} 个商品到 ${device.name}"
    }

    /** Sends the tickets with their goods; the peer stores those it lacks (matched by uuid). */
    suspend fun syncTicketsToDevice(
        device: BluetoothSyncDevice,
        tickets: List<Ticket>,
        ticketGoods: List<TicketGood>,
        onSuccess: () -> Unit,
        onError: (String) -> Unit,
    ) = runSync(device, onSuccess, onError) {
        val uuids = goodUUIDs(database())
        val ticketUUIDs = tickets.associate { it.id to it.uuid }
        val data = SyncTicketData(
            tickets.map { SyncTicket(it.id, it.groupId, it.total, it.createTime, it.remark, it.customId, it.uuid, it.reductionPrice) },
            ticketGoods.map { SyncTicketGood(it.id, it.ticketId, it.number, it.goodId, it.remark, uuids[it.goodId], ticketUUIDs[it.ticketId]) },
        )
        _syncMessage.value = "正在发送 ${tickets.size} 张票据"
        val reply = request(SyncRequestType.TICKET_DATA, Json.encodeToString(data))
        val status = Json.decodeFromString<TicketSyncStatus>(reply.data)
        _syncSuccessMessage.value = "${reply.message}，${device.name} 共有 ${status.totalTicketCount} 张票据"
    }

    private suspend fun runSync(
        device: BluetoothSyncDevice,
        onSuccess: () -> Unit,
        onError: (String) -> Unit,
        send: suspend () -> Unit,
    ) {
        syncs.launch {
            syncLock.withLock {
                _syncStatus.value = SyncStatus.Syncing
                _isSyncCancellable.value = true
                _syncProgress.value = 0.1f
                _syncMessage.value = "正在连接到设备: ${device.name}"
                try {
                    connect(device)
                    _syncProgress.value = 0.3f
                    send()
                    _syncProgress.value = 1f
                    _syncMessage.value = "同步完成"
                    _syncStatus.value = SyncStatus.Completed
                    onSuccess()
                    onSyncCompleted?.invoke()
                } catch (e: Exception) {
                    closeLink()
                    // a cancel may surface as the closed socket's IOException
                    if (e is CancellationException || !currentCoroutineContext().isActive) {
                        _syncStatus.value = SyncStatus.Cancelled
                        _syncMessage.value = "已取消同步"
                    } else {
                        Log.e(TAG, "同步失败: ${device.address}", e)
                        _syncStatus.value = SyncStatus.Failed
                        onError(e.message ?: e.toString())
                    }
                } finally {
                    _isSyncCancellable.value = false
                }
            }
        }.join()
    }

    /** Keeps the connection to the device, or replaces it with a new one. */
    private suspend fun connect(device: BluetoothSyncDevice): Link {
        link?.let { if (it.address == device.address && it.socket.isConnected) return it }
        closeLink()
        _connectionStatus.value = ConnectionStatus.Connecting
        val adapter = adapter ?: throw IOException("设备不支持蓝牙")
        val socket = adapter.getRemoteDevice(device.address).createRfcommSocketToServiceRecord(SYNC_SERVICE_UUID)
        val connecting = Link(device.address, socket)
        link = connecting
        runInterruptible { socket.connect() }
        _connectionStatus.value = ConnectionStatus.Connected
        return connecting
    }

    private suspend fun closeLink() {
        link?.socket?.close()
        link = null
        markDisconnected()
    }

    private suspend fun request(type: SyncRequestType, data: String): SyncResponse {
        val link = link ?: throw IOException("未连接")
        return runInterruptible { exchange(link.reader, link.writer, SyncResponse(true, adapter?.name ?: "", data, type)) }
    }

    /** Answers one peer's requests until it disconnects. */
    private suspend fun serve(socket: BluetoothSocket) {
        try {
            socket.use { serveMessages(it.inputStream, it.outputStream, ::receive) }
        } catch (e: Exception) {
            Log.d(TAG, "对方已断开", e)
        }
    }

    /** Stores what a peer sent and tells the user. */
    private suspend fun receive(request: SyncResponse): SyncResponse =
        answerSyncRequest(database(), request, _syncProgress, _syncMessage) { confirmation, reply ->
            _syncConfirmation.value = confirmation
            _syncSuccessMessage.value = "${request.message} ${reply.message}"
            onShowToast?.let { toast -> server.launch(Dispatchers.Main) { toast(_syncSuccessMessage.value) } }
        }

    fun setOnSyncCompleted(callback: () -> Unit) {
        onSyncCompleted = callback
    }

    fun setOnShowToast(callback: (String) -> Unit) {
        onShowToast = callback
    }

    fun clearSyncConfirmation() {
        _syncConfirmation.value = null
    }

    fun clearSyncSuccessMessage() {
        _syncSuccessMessage.value = ""
    }

    /** Says whether Bluetooth is on and which of the needed permissions are missing. */
    fun checkBluetoothPermissions(): String {
        val missing = bluetoothPermissions().filter {
            ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED
        }
        return when {
            adapter == null -> "设备不支持蓝牙"
            missing.isNotEmpty() -> "缺少蓝牙权限: " + missing.joinToString { it.substringAfterLast('.') }
            adapter?.isEnabled != true -> "蓝牙未开启"
            else -> "蓝牙权限已全部授予"
        }
    }

    private companion object {
        const val TAG = "BluetoothSyncService"
        const val SERVICE_NAME = "ComiExhibitionSync"
    }
}
