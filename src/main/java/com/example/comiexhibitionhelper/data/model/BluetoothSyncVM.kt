/*
 * Mirrors a shared BluetoothSyncService into StateFlows that the UI can observe, and turns the
 * app's ticket and goods models into room models so the service can send them to other devices.
 * initBluetoothSyncService takes the instance from GlobalStore, or creates one and stores it
 * there, and then launches collectors that copy each service flow into this ViewModel. The dialog
 * and cancel-button flags live only here. They are switched by show, hide and cancel, and by the
 * completion wrapper set in setOnSyncCompleted. Each call to the service is null-safe, so nothing
 * reaches the service until initBluetoothSyncService has run. runTicketSync runs the setup and the
 * per-device sends in order.
 */
package com.example.comiexhibitionhelper.data.model

import android.content.Context
import android.util.Log

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.example.comiexhibitionhelper.service.BluetoothSyncDevice
import com.example.comiexhibitionhelper.service.BluetoothSyncService
import com.example.comiexhibitionhelper.service.ConnectionStatus
import com.example.comiexhibitionhelper.service.PreferencesKeys
import com.example.comiexhibitionhelper.service.PreferencesManager
import com.example.comiexhibitionhelper.service.SyncConfirmation
import com.example.comiexhibitionhelper.service.SyncStatus

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 蓝牙同步ViewModel
 * 负责管理蓝牙同步相关的数据和业务逻辑
 */
class BluetoothSyncVM : ViewModel() {
    // 蓝牙同步服务
    private var bluetoothSyncService: BluetoothSyncService? = null
    
    // 同步状态
    private val _syncStatus = MutableStateFlow(SyncStatus.Idle)
    /**
     * This is written only by the collector in initBluetoothSyncService, so it stays Idle until
     * that has run.
     */
    val syncStatus = _syncStatus.asStateFlow()
    
    // 发现的设备列表
    private val _discoveredDevices = MutableStateFlow<List<BluetoothSyncDevice>>(emptyList())
    /**
     * This stays empty until the collector has copied the service's list, which is why
     * runTicketSync reads the service's flow directly.
     */
    val discoveredDevices = _discoveredDevices.asStateFlow()
    
    // 连接状态
    private val _connectionStatus = MutableStateFlow(ConnectionStatus.Disconnected)
    val connectionStatus = _connectionStatus.asStateFlow()
    
    // 同步确认
    private val _syncConfirmation = MutableStateFlow<SyncConfirmation?>(null)
    /**
     * A null value means there is no confirmation waiting; it changes only when the service's flow
     * changes.
     */
    val syncConfirmation = _syncConfirmation.asStateFlow()
    
    // 同步成功消息
    private val _syncSuccessMessage = MutableStateFlow("")
    val syncSuccessMessage = _syncSuccessMessage.asStateFlow()
    
    // 同步进度
    private val _syncProgress = MutableStateFlow(0f)
    /**
     * This ViewModel writes only 0f, at the start of a sync or on a failure, and 1f on success;
     * the mirrored service flow writes into the same state.
     */
    val syncProgress = _syncProgress.asStateFlow()
    
    // 同步消息
    private val _syncMessage = MutableStateFlow("")
    val syncMessage = _syncMessage.asStateFlow()
    
    // 是否可取消同步
    private val _isSyncCancellable = MutableStateFlow(false)
    /**
     * This is mirrored from the service and is separate from showCancelButton, which only this
     * ViewModel sets.
     */
    val isSyncCancellable = _isSyncCancellable.asStateFlow()
    
    // 显示同步弹窗
    private val _showSyncDialog = MutableStateFlow(false)
    /**
     * Every writer in this class sets this flag and showCancelButton to the same value together.
     */
    val showSyncDialog = _showSyncDialog.asStateFlow()
    
    // 是否显示取消按钮
    private val _showCancelButton = MutableStateFlow(false)
    val showCancelButton = _showCancelButton.asStateFlow()
    
    // 同步完成回调
    private var onSyncCompleted: (() -> Unit)? = null
    
    // 显示toast回调
    private var onShowToast: ((String) -> Unit)? = null
    
    /**
     * 初始化蓝牙同步服务
     */
    fun initBluetoothSyncService(context: Context) {
        // 尝试从GlobalStore获取共享的蓝牙同步服务实例
        if (GlobalStore.bluetoothSyncService.value != null) {
            // Reuses the shared instance, so every ViewModel observes the same service state.
            bluetoothSyncService = GlobalStore.bluetoothSyncService.value
            Log.d("BluetoothSyncVM", "使用GlobalStore中的共享蓝牙同步服务实例")
        } else {
            // 如果GlobalStore中没有，创建新的实例并保存到GlobalStore
            bluetoothSyncService = BluetoothSyncService(context)
            // Storing the new instance lets later ViewModels reuse it instead of creating another
            // one.
            GlobalStore.bluetoothSyncService.value = bluetoothSyncService
            Log.d("BluetoothSyncVM", "创建新的蓝牙同步服务实例并保存到GlobalStore")
        }
        
        // 观察同步状态
        viewModelScope.launch {
            // Each call to this method launches another eight collectors in viewModelScope; they
            // all end when the ViewModel is cleared.
            bluetoothSyncService?.syncStatus?.collect { status ->
                _syncStatus.value = status
            }
        }
        
        // 观察发现的设备
        viewModelScope.launch {
            bluetoothSyncService?.discoveredDevices?.collect { devices ->
                _discoveredDevices.value = devices
            }
        }
        
        // 观察连接状态
        viewModelScope.launch {
            bluetoothSyncService?.connectionStatus?.collect { status ->
                _connectionStatus.value = status
            }
        }
        
        // 观察同步确认
        viewModelScope.launch {
            bluetoothSyncService?.syncConfirmation?.collect { confirmation ->
                _syncConfirmation.value = confirmation
            }
        }
        
        // 观察同步成功消息
        viewModelScope.launch {
            bluetoothSyncService?.syncSuccessMessage?.collect { message ->
                _syncSuccessMessage.value = message
            }
        }
        
        // 观察同步进度
        viewModelScope.launch {
            bluetoothSyncService?.syncProgress?.collect { progress ->
                _syncProgress.value = progress
            }
        }
        
        // 观察同步消息
        viewModelScope.launch {
            bluetoothSyncService?.syncMessage?.collect { message ->
                _syncMessage.value = message
            }
        }
        
        // 观察是否可取消
        viewModelScope.launch {
            bluetoothSyncService?.isSyncCancellable?.collect { cancellable ->
                _isSyncCancellable.value = cancellable
            }
        }
    }
    
    /**
     * 启动同步服务
     */
    fun startSyncService() {
        // Does nothing until initBluetoothSyncService has set the service.
        bluetoothSyncService?.startSyncService()
    }
    
    /**
     * 停止同步服务
     */
    fun stopSyncService() {
        bluetoothSyncService?.stopSyncService()
    }
    
    /**
     * 取消同步
     */
    fun cancelSync() {
        // The dialog is hidden at once rather than waiting for the service's completion callback.
        bluetoothSyncService?.cancelSync()
        _showSyncDialog.value = false
        _showCancelButton.value = false
    }
    
    /**
     * 显示同步弹窗
     */
    fun showSyncDialog() {
        // Opening the dialog always shows the cancel button with it.
        _showSyncDialog.value = true
        _showCancelButton.value = true
    }
    
    /**
     * 隐藏同步弹窗
     */
    fun hideSyncDialog() {
        _showSyncDialog.value = false
        _showCancelButton.value = false
    }
    
    /**
     * 启动设备发现
     */
    fun startDeviceDiscovery() {
        bluetoothSyncService?.startDeviceDiscovery()
    }
    
    /**
     * 同步商品数据
     */
    fun syncGoodsToDevice(device: BluetoothSyncDevice, goods: List<Good>) {
        // The work is launched and this method returns at once, so callers that loop over devices
        // start every sync without waiting.
        viewModelScope.launch {
            // 初始化进度
            _syncProgress.value = 0f
            _syncMessage.value = "正在连接到设备: ${device.name}"
            
            // 调用BluetoothSyncService的同步方法
            // 由于参数类型不同，需要转换列表类型
            val convertedGoods = goods.map { originalGood ->
                com.example.comiexhibitionhelper.data.model.room.Good(
                    id = originalGood.id,
                    groupId = originalGood.groupId,
                    name = originalGood.name,
                    price = originalGood.price,
                    remark = originalGood.remark,
                    stock = originalGood.stock,
                    img = originalGood.img,
                    setIds = originalGood.setIds,
                    uuid = originalGood.uuid
                )
            }
            // Both callbacks overwrite the shared progress and message, so when several devices
            // sync at once the last callback to run wins.
            bluetoothSyncService?.syncGoodsToDevice(
                device, convertedGoods,
                onSuccess = {
                    _syncProgress.value = 1f
                    _syncMessage.value = "同步成功"
                },
                onError = { message ->
                    _syncProgress.value = 0f
                    _syncMessage.value = "同步失败: $message"
                }
            )
        }
    }
    
    /**
     * 同步订单数据
     */
    fun syncTicketsToDevice(
        device: BluetoothSyncDevice,
        tickets: List<Ticket>,
        ticketGoods: List<TicketGood>,
        bidirectional: Boolean = true
    ) {
        // This is launched like the goods sync; the caller does not wait for the transfer to
        // finish.
        viewModelScope.launch {
            // 初始化进度
            _syncProgress.value = 0f
            _syncMessage.value = "正在连接到设备: ${device.name}"
            
            // 转换列表类型
            val roomTickets = tickets.map { ticket ->
                com.example.comiexhibitionhelper.data.model.room.Ticket(
                    id = ticket.id,
                    groupId = ticket.groupId,
                    total = ticket.total,
                    createTime = ticket.createTime,
                    remark = ticket.remark,
                    customId = ticket.customId,
                    uuid = ticket.uuid,
                    reductionPrice  = ticket.reductionPrice
                )
            }

            // Each ticketGood keeps its own ticketId, whereas syncTicket rewrites it.
            val roomTicketGoods = ticketGoods.map { ticketGood ->
                com.example.comiexhibitionhelper.data.model.room.TicketGood(
                    id = ticketGood.id,
                    ticketId = ticketGood.ticketId,
                    number = ticketGood.number,
                    goodId = ticketGood.goodId,
                    remark = ticketGood.remark
                )
            }
            Log.d("OrderMode", "roomTickets size: ${roomTickets.size}, "+"roomTicketGoods size: ${roomTicketGoods.size}")
            // 调用BluetoothSyncService的订单同步方法
            bluetoothSyncService?.syncTicketsToDevice(
                device, roomTickets, roomTicketGoods,
                onSuccess = {
                    _syncProgress.value = 1f
                    _syncMessage.value = "同步成功"
                },
                onError = { message ->
                    _syncProgress.value = 0f
                    _syncMessage.value = "同步失败: $message"
                }
            )
        }
    }
    
    /**
     * Pushes the statistics page's tickets to each saved device that discovery has found. Texts for
     * the user go to the toast callback (setOnShowToast); any exception becomes one and is not
     * rethrown.
     */
    suspend fun runTicketSync(context: Context, statistics: Statistics, scope: CoroutineScope) {
        try {
            // Returning early when no device is saved means the service is never started for an
            // empty selection.
            val preferencesManager = PreferencesManager(context)
            val selectedDeviceAddresses = preferencesManager.getSelectedBluetoothDevices()
            if (selectedDeviceAddresses.isEmpty()) {
                onShowToast?.invoke("请先在蓝牙设置中选择要同步的设备")
                return
            }
            // The service is set up and started on every run, before its discovered list is read.
            initBluetoothSyncService(context)
            startSyncService()
            // This is a snapshot of the statistics list at this moment; tickets added later are
            // not sent.
            val ticketList = statistics.ticketList.value
            // Goods from all tickets are sent as one flat list next to the full ticket list.
            val goodsList = ticketList.flatMap { it.ticketGoods }
            // Read from the service: this ViewModel's copy is filled by a collector that may not
            // have run yet right after the start.
            val discoveredDevices = bluetoothSyncService?.discoveredDevices?.value.orEmpty()
            // Only saved devices that discovery has already found are used. For example, with A
            // and B saved and B and C discovered, only B is synced.
            val selectedDevices = discoveredDevices.filter { it.address in selectedDeviceAddresses }
            if (selectedDevices.isEmpty()) {
                onShowToast?.invoke("未找到选中的蓝牙设备，请先在蓝牙设置中选择设备")
                return
            }
            // Registered before the syncs start, so that the first completion is not missed.
            setOnSyncCompleted {
                scope.launch {
                    // The tickets are fetched before the message so that its claim of a refreshed list holds.
                    statistics.getTicketList { onShowToast?.invoke("蓝牙同步完成，列表已刷新") }
                }
            }
            // The dialog is shown before any sync is launched.
            showSyncDialog()
            for (device in selectedDevices) {
                // Each call launches its own coroutine, so the catch below sees only errors raised
                // while setting up, not errors from the transfers.
                syncTicketsToDevice(device, ticketList, goodsList)
            }
        } catch (e: Exception) {
            // If the exception has no message, the text reads "null".
            onShowToast?.invoke("蓝牙同步失败: ${e.message}")
        }
    }

    /**
     * Shows why the sync stopped, e.g. after a cancel: the progress resets and the message says so.
     */
    fun onSyncFailed(message: String) {
        // The dialog flags are left as they are; only the progress and message change.
        _syncProgress.value = 0f
        _syncMessage.value = message
    }

    /**
     * Sends one saved ticket and its goods to each selected Bluetooth device. A failed settings read
     * is only logged; a failed send is logged and also handed to [onError].
     */
    suspend fun syncTicket(
        ticket: Ticket,
        ticketId: Int,
        onError: suspend (String) -> Unit = { onShowToast?.invoke(it) },
    ) {
        // Returns silently, without calling onError, when the service has not been set up.
        val preferencesManager = PreferencesManager(bluetoothSyncService?.context ?: return)
        Log.d("OrderMode", "进入蓝牙传输scope")
        // With these defaults, a failed read of the settings stops at the check below.
        var bluetoothDeviceEnabled = false
        var enableBlueTooth = false
        var blueToothDevices = emptyList<String>()
        try {
            bluetoothDeviceEnabled = preferencesManager.getBoolean(
                PreferencesKeys.BluetoothDeviceEnabled.value, false
            )
            // The setting is stored as a string and must equal "true" exactly.
            enableBlueTooth =
                preferencesManager.getString(PreferencesKeys.EnableBlueTooth.value) ==
                        "true"
            blueToothDevices = preferencesManager.getSelectedBluetoothDevices()
        } catch (e: Exception) {
            Log.e("OrderMode", "获取蓝牙设置异常", e)
        }
        // Sending needs both flags true and at least one device id.
        if (!(bluetoothDeviceEnabled && enableBlueTooth) || blueToothDevices.isEmpty()) {
            return
        }
        try {
            Log.d("OrderMode", "开始传输数据到蓝牙设备: $blueToothDevices")
            // The single ticket is wrapped in a list so the same list mapping as the other syncs
            // can be used.
            val tickets = listOf(ticket)
            val newTicketGoods = ticket.ticketGoods
            // 转换为Room模型
            val roomTickets = tickets.map { ticket ->
                com.example.comiexhibitionhelper.data.model.room.Ticket(
                    id = ticketId,
                    groupId = ticket.groupId,
                    total = ticket.total,
                    createTime = ticket.createTime,
                    remark = ticket.remark,
                    customId = ticket.customId,
                    uuid = ticket.uuid,
                    reductionPrice = ticket.reductionPrice
                )
            }
            // Every good is pointed at ticketId so that it matches the replaced ticket id.
            val roomTicketsGoods = newTicketGoods.map { ticketGood ->
                com.example.comiexhibitionhelper.data.model.room.TicketGood(
                    id = ticketGood.id,
                    ticketId = ticketId,
                    number = ticketGood.number,
                    goodId = ticketGood.goodId,
                    remark = ticketGood.remark
                )
            }
            // 转换为主模型
            val updatedTickets = roomTickets.map { ticket ->
                Ticket(
                    id = ticketId,
                    groupId = ticket.groupId ?: GlobalStore.groupId.value,
                    total = ticket.total,
                    createTime = ticket.createTime,
                    remark = ticket.remark,
                    customId = ticket.customId,
                    uuid = ticket.uuid,
                    reductionPrice = ticket.reductionPrice
                )
            }
            // Only goodId is real here; the Good is filled with fixed values. syncTicketsToDevice
            // maps ticketGoods without reading good, so these values are never sent.
            val updatedTicketsGoods = roomTicketsGoods.map { ticketGood ->
                TicketGood(
                    id = ticketGood.id,
                    ticketId = ticketId,
                    number = ticketGood.number,
                    goodId = ticketGood.goodId,
                    good = Good(
                        id = ticketGood.goodId,
                        groupId = 1,
                        name = "商品",
                        price = 0.0,
                        stock = 0,
                        img = "",
                        tags = emptyList(),
                        remark = "",
                    ),
                    remark = ticketGood.remark
                )
            }
            // 使用syncTicketsToDevice进行传输
            for (address in blueToothDevices) {
                // The device is built from the saved address with a fixed name, with no discovery
                // step, unlike in runTicketSync.
                val bluetoothDevice = BluetoothSyncDevice(
                    name = "蓝牙设备",
                    address = address,
                    isAvailable = true
                )
                // This launches the send and returns; failures in the transfer go to that method's
                // callbacks, not to this catch.
                syncTicketsToDevice(
                    device = bluetoothDevice,
                    tickets = updatedTickets,
                    ticketGoods = updatedTicketsGoods
                )
            }
            // At this point the sends have only been launched, not finished.
            Log.d("OrderMode", "蓝牙传输请求已发送")
        } catch (e: Exception) {
            // Any error from building or sending is handed on, never rethrown.
            Log.e("OrderMode", "蓝牙传输异常", e)
            onError("蓝牙传输异常: ${e.message}")
        }
    }

    /**
     * 连接到设备
     */
    fun connectToDevice(device: BluetoothSyncDevice) {
        println("BluetoothSyncVM: 开始连接设备: ${device.name}")
        viewModelScope.launch {
            // 更新同步消息，显示正在连接
            _syncMessage.value = "正在连接到设备: ${device.name}"
            
            // Both outcomes write only the message; the progress and dialog flags stay as they
            // are.
            bluetoothSyncService?.connectToDevice(
                device,
                onConnected = {
                    println("BluetoothSyncVM: 连接成功: ${device.name}")
                    _syncMessage.value = "连接成功"
                },
                onError = { error ->
                    println("BluetoothSyncVM: 连接失败: ${device.name}, 错误: $error")
                    _syncMessage.value = "连接失败: $error"
                }
            )
        }
    }
    
    /**
     * 设置同步完成回调
     */
    fun setOnSyncCompleted(callback: () -> Unit) {
        // The field is kept, but the service receives a wrapper that hides the dialog before
        // calling back. If the service is still null, nothing is registered, and
        // initBluetoothSyncService does not pass on the stored callback later.
        onSyncCompleted = callback
        bluetoothSyncService?.setOnSyncCompleted {
            _showSyncDialog.value = false
            _showCancelButton.value = false
            callback()
        }
    }
    
    /**
     * 设置显示toast回调
     */
    fun setOnShowToast(callback: (String) -> Unit) {
        // The toasts in runTicketSync use this stored field, so they work even before the service
        // exists.
        onShowToast = callback
        bluetoothSyncService?.setOnShowToast(callback)
    }
    
    /**
     * 清除同步消息
     */
    fun clearSyncMessage() {
        // This clears only the local message. The two methods below clear the service's copy
        // instead, and their local values change through the collectors.
        _syncMessage.value = ""
    }
    
    /**
     * 清除同步确认
     */
    fun clearSyncConfirmation() {
        bluetoothSyncService?.clearSyncConfirmation()
    }
    
    /**
     * 清除同步成功消息
     */
    fun clearSyncSuccessMessage() {
        bluetoothSyncService?.clearSyncSuccessMessage()
    }
    
    /**
     * 检查蓝牙权限
     */
    fun checkBluetoothPermissions(): String {
        // The fixed text is returned when initBluetoothSyncService has not run.
        return bluetoothSyncService?.checkBluetoothPermissions() ?: "蓝牙同步服务未初始化"
    }
    
    /**
     * 清理资源
     */
    override fun onCleared() {
        super.onCleared()
        // The stopped instance stays in GlobalStore, so a later ViewModel reuses it and must call
        // startSyncService again, as runTicketSync does.
        bluetoothSyncService?.stopSyncService()
    }
}
