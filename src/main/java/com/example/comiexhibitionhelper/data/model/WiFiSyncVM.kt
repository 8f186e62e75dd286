package com.example.comiexhibitionhelper.data.model

import android.os.Build
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.comiexhibitionhelper.service.AppDatabase
import com.example.comiexhibitionhelper.service.SyncConfirmation
import com.example.comiexhibitionhelper.service.SyncDevice
import com.example.comiexhibitionhelper.service.SyncRequestType
import com.example.comiexhibitionhelper.service.SyncResponse
import com.example.comiexhibitionhelper.service.SyncStatus
import com.example.comiexhibitionhelper.service.answerSyncRequest
import com.example.comiexhibitionhelper.service.exchange
import com.example.comiexhibitionhelper.service.sendGoods
import com.example.comiexhibitionhelper.service.serveMessages
import java.io.IOException
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible

/**
 * Wi-Fi sync: sends goods to another device on the local network and receives them. A device
 * listens on TCP [port] while its server runs; the messages are those of the Bluetooth sync (one
 * line of JSON each, answered with one), plus DISCOVER, which a listening device answers with its
 * name. [database] is where received data is stored and what a send reads: GlobalStore's by default.
 */
class WiFiSyncVM(
    private val database: () -> AppDatabase? = { GlobalStore.db.value },
    private val port: Int = 8080,
) : ViewModel() {
    private val _syncStatus = MutableStateFlow(SyncStatus.Idle)
    val syncStatus = _syncStatus.asStateFlow()

    /** 0f to 1f. */
    private val _syncProgress = MutableStateFlow(0f)
    val syncProgress = _syncProgress.asStateFlow()

    private val _syncMessage = MutableStateFlow("")
    val syncMessage = _syncMessage.asStateFlow()

    private val _isSyncCancellable = MutableStateFlow(false)
    val isSyncCancellable = _isSyncCancellable.asStateFlow()

    private val _discoveredDevices = MutableStateFlow<List<SyncDevice>>(emptyList())
    val discoveredDevices = _discoveredDevices.asStateFlow()

    private val _isScanning = MutableStateFlow(false)
    val isScanning = _isScanning.asStateFlow()

    /** This device's addresses ("192.168.1.5:8080") while its server runs, else null. */
    private val _serverAddress = MutableStateFlow<String?>(null)
    val serverAddress = _serverAddress.asStateFlow()

    /** What a peer has just sent to this device. */
    private val _syncConfirmation = MutableStateFlow<SyncConfirmation?>(null)
    val syncConfirmation = _syncConfirmation.asStateFlow()

    private var server: ServerSocket? = null
    private var syncJob: Job? = null
    private var syncSocket: Socket? = null

    private val deviceName: String get() = Build.MODEL ?: "WiFi设备"

    /** Listens for peers on [port]. */
    fun startServer() {
        if (server != null) return
        val socket = try {
            ServerSocket(port)
        } catch (e: IOException) {
            _syncMessage.value = "启动同步服务失败: ${e.message}"
            return
        }
        server = socket
        _serverAddress.value = localAddresses().joinToString { "$it:${socket.localPort}" }.ifEmpty { "端口 ${socket.localPort}" }
        viewModelScope.launch(Dispatchers.IO) {
            while (isActive) {
                val peer = try {
                    runInterruptible { socket.accept() }
                } catch (e: IOException) {
                    break
                }
                launch {
                    try {
                        peer.use { serveMessages(it.getInputStream(), it.getOutputStream(), ::answer) }
                    } catch (e: Exception) {
                        Log.d(TAG, "对方已断开", e)
                    }
                }
            }
        }
    }

    fun stopServer() {
        server?.close()
        server = null
        _serverAddress.value = null
    }

    private suspend fun answer(request: SyncResponse): SyncResponse =
        if (request.type == SyncRequestType.DISCOVER) SyncResponse(true, deviceName, type = SyncRequestType.DISCOVER)
        else answerSyncRequest(database(), request, _syncProgress, _syncMessage) { confirmation, reply ->
            _syncConfirmation.value = confirmation
            _syncMessage.value = "${request.message} ${reply.message}"
        }

    /**
     * Connects [socket] to [device] and asks its name; [onOpen] then sends its requests over it
     * (each answered before the next goes).
     */
    private suspend fun <T> talk(
        socket: Socket,
        device: SyncDevice,
        timeoutMs: Int,
        onOpen: suspend (SyncDevice, suspend (SyncRequestType, String) -> SyncResponse) -> T,
    ): T = socket.use {
        runInterruptible {
            socket.connect(InetSocketAddress(device.ipAddress, device.port), timeoutMs)
            socket.soTimeout = timeoutMs
        }
        val reader = socket.getInputStream().bufferedReader()
        val writer = socket.getOutputStream().bufferedWriter()
        val request: suspend (SyncRequestType, String) -> SyncResponse = { type, data ->
            runInterruptible { exchange(reader, writer, SyncResponse(true, deviceName, data, type)) }
        }
        val named = device.copy(name = request(SyncRequestType.DISCOVER, "").message)
        socket.soTimeout = 0
        onOpen(named, request)
    }

    private fun addDevice(device: SyncDevice) = _discoveredDevices.update { list ->
        list.filterNot { it.ipAddress == device.ipAddress && it.port == device.port } + device
    }

    /** Checks that a device listens at this address and lists it under its name. */
    fun connectToDevice(device: SyncDevice) {
        viewModelScope.launch(Dispatchers.IO) {
            _syncMessage.value = "正在连接到设备: ${device.ipAddress}"
            try {
                val named = talk(Socket(), device, CONNECT_TIMEOUT_MS) { named, _ -> named }
                addDevice(named)
                _syncMessage.value = "已连接到 ${named.name}"
            } catch (e: Exception) {
                // e.g. no answer, or an answer that is not the sync's
                _syncMessage.value = "连接失败: ${e.message}"
            }
        }
    }

    /** Lists the devices that listen on [port] in this device's local networks. */
    fun scanDevices() {
        if (_isScanning.value) return
        _isScanning.value = true
        viewModelScope.launch(Dispatchers.IO.limitedParallelism(SCAN_PARALLELISM)) {
            localAddresses().flatMap { own ->
                (1..254).map { "${own.substringBeforeLast('.')}.$it" }.filter { it != own }
            }.map { host ->
                async {
                    runCatching { talk(Socket(), SyncDevice(host, host, port), SCAN_TIMEOUT_MS) { named, _ -> named } }
                        .onSuccess(::addDevice)
                }
            }.awaitAll()
            _isScanning.value = false
        }
    }

    /** Sends the goods, then this group's discounts, to [device]; cancelSync stops it. */
    fun syncGoodsToDevice(device: SyncDevice, goods: List<Good>) {
        if (syncJob?.isActive == true) return
        syncJob = viewModelScope.launch(Dispatchers.IO) {
            _syncStatus.value = SyncStatus.Syncing
            _isSyncCancellable.value = true
            _syncProgress.value = 0.1f
            _syncMessage.value = "正在连接到设备: ${device.name}"
            try {
                talk(Socket().also { syncSocket = it }, device, CONNECT_TIMEOUT_MS) { named, request ->
                    _syncProgress.value = 0.3f
                    val syncGoods = goods.map { SyncGood(it.id, it.name, it.price, it.stock, setIds = it.setIds, remark = it.remark, uuid = it.uuid) }
                    sendGoods(syncGoods, database(), _syncProgress, _syncMessage, request)
                    _syncProgress.value = 1f
                    _syncMessage.value = "已同步 ${goods.size} 个商品到 ${named.name}"
                    _syncStatus.value = SyncStatus.Completed
                }
            } catch (e: Exception) {
                // a cancel may surface as the closed socket's exception
                if (e is CancellationException || !currentCoroutineContext().isActive) {
                    _syncStatus.value = SyncStatus.Cancelled
                    _syncMessage.value = "已取消同步"
                } else {
                    Log.e(TAG, "同步失败: ${device.ipAddress}", e)
                    _syncStatus.value = SyncStatus.Failed
                    _syncProgress.value = 0f
                    _syncMessage.value = "同步失败: ${e.message}"
                }
            } finally {
                syncSocket = null
                _isSyncCancellable.value = false
            }
        }
    }

    /** Stops the running sync; its connection is closed. */
    fun cancelSync() {
        syncJob?.cancel()
        syncSocket?.close()
    }

    fun clearSyncConfirmation() {
        _syncConfirmation.value = null
    }

    /** This device's IPv4 addresses on local networks. */
    private fun localAddresses(): List<String> =
        NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()
            .filter { it.isUp && !it.isLoopback }
            .flatMap { it.inetAddresses.toList() }
            .filter { it is Inet4Address && it.isSiteLocalAddress }
            .mapNotNull { it.hostAddress }

    override fun onCleared() {
        super.onCleared()
        cancelSync()
        stopServer()
    }

    private companion object {
        const val TAG = "WiFiSyncVM"
        const val CONNECT_TIMEOUT_MS = 5000
        const val SCAN_TIMEOUT_MS = 500
        const val SCAN_PARALLELISM = 32
    }
}
