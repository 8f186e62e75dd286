/*
 * Builds the screen for composing a new ticket: a tag filter, a goods list and a cart, with a
 * bottom bar that shows the running total and saves or resets the ticket. TicketsPage reads shared
 * state from several view models and sends scanned codes through onScan into the ticket model. On
 * save, it requests refreshes of goods and statistics, optionally writes a snapshot, shows a
 * success snackbar and optionally prints over Bluetooth. useTicketSaveSuccess returns the snackbar
 * callback and a composable that must be placed in the tree for its QR dialog to appear; the two
 * share the showQrDialog and currentTicket states. TagList draws the side-layout tag column from
 * the same TicketsModel state as the top tag row.
 */
package com.example.comiexhibitionhelper.ui.pages.tickets

import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.FormatIndentDecrease
import androidx.compose.material.icons.automirrored.filled.FormatIndentIncrease
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.zIndex
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import com.drake.net.utils.scope
import com.drake.net.utils.scopeNet
import com.example.comiexhibitionhelper.data.model.AppUIContext
import com.example.comiexhibitionhelper.data.model.BlueToothVM
import com.example.comiexhibitionhelper.data.model.BluetoothSyncVM
import com.example.comiexhibitionhelper.data.model.DiscountVM
import com.example.comiexhibitionhelper.data.model.GlobalStore
import com.example.comiexhibitionhelper.data.model.GoodsModel
import com.example.comiexhibitionhelper.data.model.SnapshotItem
import com.example.comiexhibitionhelper.data.model.SnapshotState
import com.example.comiexhibitionhelper.data.model.SnapshotVM
import com.example.comiexhibitionhelper.data.model.Statistics
import com.example.comiexhibitionhelper.data.model.Ticket
import com.example.comiexhibitionhelper.data.model.TicketSnapshot
import com.example.comiexhibitionhelper.data.model.TicketsModel
import com.example.comiexhibitionhelper.data.static_.Routes
import com.example.comiexhibitionhelper.data.static_.StaticColors
import com.example.comiexhibitionhelper.service.DatabaseType
import com.example.comiexhibitionhelper.service.PreferencesKeys
import com.example.comiexhibitionhelper.service.PreferencesManager
import com.example.comiexhibitionhelper.service.calculateStorage
import com.example.comiexhibitionhelper.service.priceFormatNumber
import com.example.comiexhibitionhelper.service.smartTheme
import com.example.comiexhibitionhelper.ui.components.ActionIconButtonSmall
import com.example.comiexhibitionhelper.ui.components.ActionIconButtonSmallType
import com.example.comiexhibitionhelper.ui.components.AnimateText
import com.example.comiexhibitionhelper.ui.components.QrDialog
import com.example.comiexhibitionhelper.ui.components.UseMessageParams
import com.example.comiexhibitionhelper.ui.components.useAndroidScope
import com.example.comiexhibitionhelper.ui.components.useBarcodeScannerGun
import com.example.comiexhibitionhelper.ui.components.useQrScanner
import com.example.comiexhibitionhelper.ui.components.useSnackbar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import com.example.comiexhibitionhelper.service.gatt.gattServerCb

/**
 * Returns two things: a callback that takes the saved ticket number and, if available, the ticket,
 * and a composable that draws the QR dialog. The callback shows an indefinite snackbar with a QR
 * button and a close button, and returns the Job that useMessage gives back. The two halves
 * communicate only through the remembered showQrDialog and currentTicket states, so the returned
 * composable must be called in the caller's tree or the QR button has no visible effect.
 */
@Composable
fun useTicketSaveSuccess(useMessage: (params: UseMessageParams) -> Job): UseTicketSaveSuccessReturn {

    // Obtained with viewModel(), so within the same ViewModelStoreOwner this is the same
    // TicketsModel instance that TicketsPage gets.
    val ticketsModel: TicketsModel = viewModel()
    // Set true only by openQr and set false only by the dialog's dismiss request.
    val showQrDialog = remember {
        mutableStateOf(false)
    }
    // Keeps the last shown ticket after the dialog closes; the next QR click overwrites it.
    val currentTicket = remember { mutableStateOf<Ticket?>(null) }

    // Keyed on useMessage and ticketsModel, so the callback keeps its identity across
    // recompositions and is rebuilt only if either changes; run simply returns the inner lambda.
    val onTicketSave = remember(useMessage, ticketsModel) {
        run {
            { result: Int, savedTicket: Ticket? ->
                useMessage(
                    UseMessageParams(
                        "保存成功, 单号:${result}",
                        duration = SnackbarDuration.Indefinite,
                        action = { snackbarHostState ->
                            ActionIconButtonSmall(
                                modifier = Modifier.padding(
                                    end = 6.dp
                                ),
                                icon = Icons.Filled.QrCode,
                                shape = RoundedCornerShape(4.dp),
                                onClick = remember(savedTicket, snackbarHostState, ticketsModel, result) {
                                    {
                                        // 关闭提示并打开单据二维码
                                        fun openQr(ticket: Ticket) {
                                            // Dismisses whatever snackbar the host currently
                                            // shows, normally this save message; the ?. call does
                                            // nothing if no snackbar is showing.
                                            snackbarHostState.currentSnackbarData?.dismiss()
                                            // The ticket is set before the flag is raised, so
                                            // TicketQrDialog never reads a null ticket while
                                            // showQrDialog is true.
                                            currentTicket.value = ticket
                                            showQrDialog.value = true
                                        }

                                        // With a ticket object from the save, the dialog opens at
                                        // once. Otherwise the ticket is loaded by number, and the
                                        // dialog opens only when getTicketById calls back.
                                        if (savedTicket != null) {
                                            openQr(savedTicket)
                                        } else {
                                            // result is the same number the snackbar text shows as
                                            // 单号, used here as the ticket id.
                                            ticketsModel.getTicketById(result) { ticket ->
                                                openQr(ticket)
                                            }
                                        }
                                    }
                                }
                            )
                        },
                        dismissAction = { snackbarHostState ->
                            IconButton(onClick = {
                                snackbarHostState.currentSnackbarData?.dismiss()
                            }) {
                                // contentDescription is null, so the close icon carries no
                                // accessibility label.
                                Icon(Icons.Filled.Close, contentDescription = null)
                            }
                        },
                        withDismissAction = true,
                    )
                )
            }
        }
    }

    // Local composable that closes over the remembered states; TicketsPage reaches it only through
    // comp.
    @Composable
    fun TicketQrDialog() {
        // While showQrDialog is true, currentTicket and its ticketGoods must be non-null, because both
        // are dereferenced with !!.
        if (showQrDialog.value) {

            // The QR content is built from the ticket id as text, its createTime, and one [name,
            // count] array per ticket line. For example, a line with 3 of a good named A becomes
            // arrayOf("A", "3").
            QrDialog(
                id = currentTicket.value!!.id.toString(),
                date = currentTicket.value!!.createTime,
                ticketGoods = currentTicket.value?.ticketGoods!!.map {
                    arrayOf(
                        it.good.name,
                        it.number.toString()
                    )
                },
                onDismissRequest = remember {
                    {
                        // Clearing the flag only hides the dialog; currentTicket is not reset.
                        showQrDialog.value = false
                    }
                }
            )
        }
    }

    // Wraps the dialog in a composable lambda so it can be returned as a value and called by
    // TicketsPage as SaveSuccess.
    val comp = @Composable {
        TicketQrDialog()
    }

    // TicketsPage destructures this as (onSave, SaveSuccess): the save callback first, then the
    // dialog composable.
    return UseTicketSaveSuccessReturn(onTicketSave, comp)
}

/**
 * Vertical tag selector used by the side layout. It fills 30% of the incoming width and draws
 * above neighbouring content through shadow and zIndex. Tapping a row toggles that tag in
 * TicketsModel.selectedTagList; whether several tags may stay selected is decided inside
 * addSelectTagList.
 */
@Composable
fun TagList(modifier: Modifier = Modifier) {

    val model: TicketsModel = viewModel()
    val tagList by model.tagList.collectAsState()
    val selectedTags by model.selectedTagList.collectAsState()
    val multiple by model.multipleTags.collectAsState(false)
    // The list state is held by the model, so this column and the top LazyRow in TicketsPage share
    // one scroll position. Only one of the two is composed at a time, depending on the layout.
    val lazyListState = model.tagListState

    LazyColumn(
        modifier = modifier
            .fillMaxHeight()
            .shadow(2f.dp)
            .background(smartTheme(MaterialTheme.colorScheme.surfaceContainerHigh, Color.White))
            .zIndex(2f)
            .fillMaxWidth(0.3f),
        contentPadding = PaddingValues(0.dp),
        verticalArrangement = Arrangement.spacedBy(0.dp),
        state = lazyListState
    ) {
        // Selection is matched by uuid rather than by instance, so a tag counts as selected even
        // when the selected list holds a different object with the same uuid.
        items(tagList) { tag ->
            val selected = selectedTags.any { it.uuid == tag.uuid }
            Row(
                modifier = Modifier
                    .height(55.dp)
                    .fillMaxWidth()
                    .clickable(onClick = {
                        if (selected) {
                            // Deselecting goes by uuid, while selecting passes the whole tag
                            // object to the model.
                            model.cancelSelectTagList(tag.uuid)
                        } else {
                            model.addSelectTagList(tag)
                        }
                    })
                    .background(
                        if (selected) {
                            // Gray marks a selected tag; unselected rows use the same colour as
                            // the column background.
                            Color.Gray
                        } else smartTheme(MaterialTheme.colorScheme.surfaceContainerHigh, Color.White)
                    )
                    .padding(start = 4.dp, end = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Long names are cut to one line with an ellipsis, so every row keeps its fixed 55
                // dp height.
                Text(
                    tag.name,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }

}

/**
 * Main screen for composing a ticket. On first composition, startDestination is forced to the
 * tickets route. The back button needs two presses within two seconds to call exitApp.
 * switchLayout, either "normal" or "side", decides which of the tag row, tag column, goods width
 * and cart list are shown.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TicketsPage(
    ctx: AppUIContext,
    startDestination: MutableState<String>,
    exitApp: () -> Unit
) {

    // The app-context message function is passed to the QR scanner, while the save snackbar uses
    // showMessage from this page's own useSnackbar host.
    val useMessage = ctx.useMessage
    val statistics = viewModel<Statistics>()
    val ticketsModel: TicketsModel = viewModel<TicketsModel>()
    val snapshotVM: SnapshotVM = viewModel<SnapshotVM>()

    val bluetoothModel: BlueToothVM = viewModel()
    val goodModel: GoodsModel = viewModel()
    val discountModel: DiscountVM = viewModel()

    // Maps a good id to a count that onScan subtracts from that good's storage. Adding a set good
    // raises the count of each of its parts by one.
    val stockCache by ticketsModel.stockCacheMap.collectAsState()
    val goodList by goodModel.goodList.collectAsState()
    val selectedGoodList by ticketsModel.ticketGoodList.collectAsState()
    val tagList by ticketsModel.tagList.collectAsState()
    val selectedTagList by ticketsModel.selectedTagList.collectAsState()
    val multipleTags by ticketsModel.multipleTags.collectAsState(false)
    // The same model-held list state that TagList uses.
    val lazyListState = ticketsModel.tagListState

    var showResetDialog by remember {
        mutableStateOf(false)
    }
    // True during the two-second window after the first back press; a second press inside that
    // window exits.
    var showExit by remember {
        mutableStateOf(false)
    }
    val context = LocalContext.current

    /**
     * 以下部分 useXxx相关
     */
    val (snackbar, showMessage) = useSnackbar()
    /**
     * 保存订单成功显示Snackbar
     * 带有查看二维码按钮
     * */
    val (onSave, SaveSuccess) = useTicketSaveSuccess(showMessage)

    // Constructed again from the current context on every recomposition. It is used by the layout
    // toggle and by the local-database startup effect.
    val preferencesManager = PreferencesManager(context)

    /**
     * 打印相关配置
     * */
    val printing = remember {
        // Set true just before the background print starts and reset in its finally block. The
        // save button therefore shows loading and stays disabled for the whole print, whether it
        // succeeds or fails.
        mutableStateOf(false) // 打印中
    }

    // 默认Layout
    val switchLayout = remember {
        // Starts from GlobalStore.defaultLayout. With the local database, the startup effect
        // replaces it with the stored preference. The code compares this value against "normal"
        // and "side".
        mutableStateOf(GlobalStore.defaultLayout.value)
    }
    val showSwitchLayout = remember {
        mutableStateOf(false)
    }
    // Opens CartBottomSheet. Only the side layout's total row sets it, because that layout shows
    // no TicketGoodList beside the goods.
    val showCartSheet = remember {
        mutableStateOf(false)
    }
    val bluetoothSyncModel: BluetoothSyncVM = viewModel()

    // setDiscountVM is called inside the load callback, so the ticket model receives the
    // DiscountVM only after getDiscountList reports completion.
    LaunchedEffect(Unit) {
        discountModel.getDiscountList {
            ticketsModel.setDiscountVM(discountModel)
        }
    }

    // Always enabled, so this page consumes every back press. The first press shows a toast and
    // opens a 2000 ms window; a Handler on the main looper closes that window again.
    BackHandler(enabled = true) {
        if (!showExit) {
            showExit = true

            Toast.makeText(context, "再按一次退出程序", Toast.LENGTH_SHORT).show()
            // Presses at 0 ms and 1500 ms exit the app; presses at 0 ms and 2500 ms show the toast
            // twice.
            Handler(Looper.getMainLooper()).postDelayed({
                showExit = false
            }, 2000)
        } else {
            exitApp()
        }
    }

    // Keyed on the state object rather than its value, so it runs once per distinct MutableState.
    // It writes the tickets route only when startDestination holds a different route.
    LaunchedEffect(startDestination) {
        startDestination.value.also {
            if (it != Routes.Tickets.value) {
                startDestination.value = Routes.Tickets.value
            }
        }
    }

    /**
     * 保存订单回调
     * */
    val (saving, save) = useAndroidScope {

        // Everything below runs in saveTicket's callback. result is the new ticket's number, and
        // ticket is passed on to onSave and printTicket.
        ticketsModel.saveTicket { result, ticket ->

            goodModel.getGoodList {
                // The stock cache is cleared inside the goods reload callback, so only after the
                // fresh goods list has arrived.
                ticketsModel.clearStock()
            }
            // The ticket list is refreshed first because the snapshot takes its createTime and
            // lines from the ticket found by result in statistics.ticketList.
            statistics.getTicketList {
                // 自动为新单据生成或覆盖快照
                if (GlobalStore.autoGenSnapshot.value) {
                    val savedTicket = statistics.ticketList.value.find { it.id == result }
                    // The snapshot id is the QR prefix followed by the ticket number. For example,
                    // prefix X with ticket 42 gives X42, so the same number always maps to the
                    // same snapshot id.
                    val snapshotId = GlobalStore.getQrcodePrefix() + result
                    // If the ticket is not found in the list, the snapshot is still written, with
                    // an empty createTime and no items.
                    val snapshot = TicketSnapshot(
                        snapshotId,
                        SnapshotState.New.value,
                        savedTicket?.createTime ?: "",
                        savedTicket?.ticketGoods?.map {
                            // Each ticket line becomes an item with a null first field, this
                            // snapshot's id, and the good's name, count, id and uuid.
                            SnapshotItem(
                                null,
                                snapshotId,
                                it.good.name,
                                it.number,
                                it.good.id,
                                it.good.uuid
                            )
                        } ?: emptyList()
                    )
                    // Existence is checked against the snapshot list already in memory, which is
                    // only as current as the last getSnapshotList. Both branches reload the list
                    // afterwards.
                    if (snapshotVM.snapshotList.value.any { it.id == snapshotId }) {
                        snapshotVM.overrideSnapshot(snapshot) {
                            snapshotVM.getSnapshotList()
                        }
                    } else {
                        snapshotVM.createSnapshot(snapshot) {
                            snapshotVM.getSnapshotList()
                        }
                    }
                }
            }

            // Called right after the reloads are requested, not from inside their callbacks.
            onSave(result, ticket)

            // Printing happens only when print-on-create is enabled and the matching Bluetooth
            // permission is already granted. Otherwise printing is skipped without asking for the
            // permission.
            if (GlobalStore.printWhenCreatingTicket.value) {
                // Below API 31 (S) the legacy BLUETOOTH permission is checked; from API 31 on,
                // BLUETOOTH_SCAN is checked.
                val permission = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                    android.Manifest.permission.BLUETOOTH
                } else {
                    android.Manifest.permission.BLUETOOTH_SCAN
                }
                if (ContextCompat.checkSelfPermission(
                        context, permission
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    printing.value = true
                    // Runs printTicket on Dispatchers.IO inside a Net scope; printing is cleared
                    // in finally, after success, error or cancellation alike.
                    scope(Dispatchers.IO) {
                        bluetoothModel.printTicket(ticket, ctx)
                    }.finally {
                        printing.value = false
                    }
                }
            }
        }
    }

    // Invoked directly in the composable body, so it runs on each composition of TicketsPage.
    gattServerCb()

    // Preference loading and the Bluetooth sync start happen only with the local database type.
    // The condition is read at composition, and the effect inside runs once while this branch
    // stays composed.
    if (GlobalStore.databaseType.value == DatabaseType.Local.value) {
        LaunchedEffect(Unit) {
            preferencesManager.apply {
                // The preference is stored as text, so only the exact string "true" enables
                // Bluetooth. Null or any other value yields false, and that false is also written
                // to GlobalStore.
                val enableBlueTooth =
                    preferencesManager.getString(PreferencesKeys.EnableBlueTooth.value) == "true"
                // A stored layout preference overrides the default; if nothing is stored, the
                // default is kept.
                switchLayout.value =
                    preferencesManager.getString(PreferencesKeys.SwitchLayout.value)
                        ?: GlobalStore.defaultLayout.value
                GlobalStore.enableBlueTooth.value = enableBlueTooth

                // 如果启用了蓝牙，自动初始化并启动蓝牙同步服务
                if (enableBlueTooth) {
                    try {
                        // 检查蓝牙权限
                        val hasPermission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            ContextCompat.checkSelfPermission(
                                context, android.Manifest.permission.BLUETOOTH_CONNECT
                            ) == PackageManager.PERMISSION_GRANTED &&
                                    ContextCompat.checkSelfPermission(
                                        context, android.Manifest.permission.BLUETOOTH_SCAN
                                    ) == PackageManager.PERMISSION_GRANTED
                        } else {
                            ContextCompat.checkSelfPermission(
                                context, android.Manifest.permission.ACCESS_FINE_LOCATION
                            ) == PackageManager.PERMISSION_GRANTED
                        }

                        if (hasPermission) {
                            // The service is initialised with the context before startSyncService
                            // is called; the two calls run in this order.
                            bluetoothSyncModel.initBluetoothSyncService(context)
                            bluetoothSyncModel.startSyncService()
                            Log.d("TicketsPage", "蓝牙同步服务已自动启动")
                        } else {
                            Log.w("TicketsPage", "缺少蓝牙权限，无法启动同步服务")
                        }
                    } catch (e: Exception) {
                        // Any exception from the permission check, init or start is logged and not
                        // rethrown, so the page keeps working without sync.
                        Log.e("TicketsPage", "启动蓝牙同步服务失败", e)
                    }
                }
            }
        }
    }

    /**
     * 尝试连接默认打印机
     * */
    LaunchedEffect(Unit) {
        // Looks for the first available printer once at startup, using the same per-API permission
        // rule as printing. Nothing happens if the permission is missing, and no request is shown.
        val permission = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            android.Manifest.permission.BLUETOOTH
        } else {
            android.Manifest.permission.BLUETOOTH_SCAN
        }

        if (ContextCompat.checkSelfPermission(
                context, permission
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            bluetoothModel.findFirstAvailablePrinter()
        }
    }

    // 根据扫到的条码找到商品并加入单据，套装商品同时累加库存缓存
    val onScan = { str: String ->
        Log.println(Log.INFO, "barcode", str)
        goodList.find { it.uuid == str }?.let { good ->
            val storage = calculateStorage(good.stock, good.ticketGoods ?: emptyList())
            // setIds is a comma-separated list of part good ids; when it is null or empty, the
            // good is treated as a plain good.
            val setIds = good.setIds
            // What is left as the goods list counts it: a plain good's storage less what the cart
            // and sold sets take, a set good's least part.
            val left = if (setIds.isNullOrEmpty()) storage - (stockCache[good.id] ?: 0) - goodModel.getSetCost(good.id)
            else setIds.split(",").minOf { ticketsModel.tempStockMap.value[it.toInt()] ?: 0 }
            // Worked example: storage 10, stockCache 3 and getSetCost 2 leave 5, so the good is
            // added. For a set whose parts have tempStockMap values 4 and 0, the minimum is 0 and
            // the scan is ignored without any message.
            if (left <= 0) return@let
            // Each successful scan adds the good once; a code that matches no good's uuid adds
            // nothing.
            ticketsModel.addTicketGood(good)
            if (!setIds.isNullOrEmpty()) {

                (good.setIds?.split(",") ?: emptyList()).forEach {
                    val setId = it.toInt()
                    // Each part of a scanned set gets one more unit in the stock cache. For
                    // example, parts 3 and 7 cached at 1 and 0 become 2 and 1. Plain goods leave
                    // the cache unchanged here.
                    ticketsModel.setStockCache(setId, (stockCache[setId] ?: 0) + 1)
                }
            }
        }
        Unit
    }

    // Both the camera-based QR scanner and the scanner-gun input end in onScan, so scanned text is
    // treated as a good uuid either way.
    val qrScanner = useQrScanner(useMessage) { scanResult ->
        onScan(scanResult)
    }

    // The second argument, true, is passed to useBarcodeScannerGun; the returned composable is
    // placed at the top of the content below.
    val barcodeScannerGun = useBarcodeScannerGun({ barcode ->
        onScan(barcode)
    }, true)

    Scaffold(
        topBar = {

            TopAppBar(
                modifier = Modifier
                    .zIndex(2f)
                    .shadow(2f.dp),
                title = {

                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("新单据")
                        TooltipBox(
                            positionProvider = TooltipDefaults.rememberPlainTooltipPositionProvider(-70.dp),
                            tooltip = {
                                PlainTooltip {
                                    Text("切换布局")
                                }
                            },
                            state = rememberTooltipState()
                        ) {
                            // Flips between "normal" and "side". Inside scopeNet, switchLayout is
                            // set only after editString returns, so the screen changes after the
                            // preference write.
                            IconButton(
                                onClick = {
                                    val layout = if (switchLayout.value == "normal") "side" else "normal"
                                    scopeNet {
                                        preferencesManager.editString(PreferencesKeys.SwitchLayout.value, layout)
                                        switchLayout.value = layout
                                    }
                                    showSwitchLayout.value = !showSwitchLayout.value
                                },
                            ) {
                                Icon(
                                    if (switchLayout.value == "side") Icons.AutoMirrored.Filled.FormatIndentDecrease else Icons.AutoMirrored.Filled.FormatIndentIncrease,
                                    null
                                )
                            }
                        }
                        TooltipBox(
                            positionProvider = TooltipDefaults.rememberPlainTooltipPositionProvider(-70.dp),
                            tooltip = {
                                PlainTooltip {
                                    Text("扫码")
                                }
                            },
                            state = rememberTooltipState()
                        ) {
                            // Starts the QR scan through the hook; results arrive through the
                            // callback passed to useQrScanner, which forwards them to onScan.
                            IconButton(onClick = {
                                qrScanner.checkPermissionAndScan()
                            }) {
                                Icon(Icons.Filled.QrCodeScanner, null)
                            }
                        }
                    }
                },
                actions = {
                    Text(
                        "标签多选",
                        modifier = Modifier.padding(end = 6.dp),
                        fontSize = 4.em
                    )
                    Switch(
                        checked = multipleTags,
                        onCheckedChange = {
                            ticketsModel.switchMultipleTags()
                        },
                        modifier = Modifier
                            .padding(end = 3.dp)
                            .scale(0.8f)
                    )
                }
            )
        },
        bottomBar = {
            Spacer(modifier = Modifier.height(ctx.outerPadding.calculateBottomPadding()))
        },
        snackbarHost = {
            snackbar()
        },
        content = { p ->

            barcodeScannerGun()

            Column {

                // In the normal layout, tags form a horizontal row. Its height is the scaffold's
                // top padding plus 50 dp, and the top padding then pushes the 50 dp of tag content
                // below the app bar.
                if (switchLayout.value == "normal") {
                    LazyRow(
                        modifier = Modifier
                            .height(p.calculateTopPadding() + 50.dp)
                            .shadow(2f.dp)
                            .padding(top = p.calculateTopPadding())
                            .background(smartTheme(MaterialTheme.colorScheme.surfaceContainerHigh, Color.White))
                            .zIndex(2f)
                            .fillMaxWidth(),
                        state = lazyListState
                    ) {
                        items(tagList) { tag ->
                            val selected = selectedTagList.any { it.uuid == tag.uuid }
                            Row(
                                modifier = Modifier
                                    .fillMaxHeight()
                                    .clickable(onClick = {
                                        if (selected) {
                                            ticketsModel.cancelSelectTagList(tag.uuid)
                                        } else {
                                            ticketsModel.addSelectTagList(tag)
                                        }
                                    })
                                    .background(if (selected) Color.Gray else Color.Transparent)
                                    .padding(horizontal = 12.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Text(
                                    tag.name,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis
                                )
                            }
                        }
                    }
                } else {
                    // The side layout needs only the top padding here; its tags move into TagList
                    // inside the content row.
                    Row(
                        modifier = Modifier
                            .padding(top = p.calculateTopPadding())
                    ) {
                    }
                }

                // weight(1f) makes this row take all the height that the tag row and bottom bar
                // leave.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(
                            horizontal = 5.dp,
                            vertical = 0.dp
                        )
                        .weight(1f)
                ) {
                    if (switchLayout.value != "normal") {
                        TagList()
                    }
                    // GoodList gets width 0.5 in the normal layout, beside TicketGoodList, and
                    // width 1 in the side layout after TagList. The layout string is also passed
                    // as mode.
                    GoodList(
                        width = if (switchLayout.value == "normal") 0.5f else 1f,
                        mode = switchLayout.value
                    )
                    if (switchLayout.value == "normal") {
                        TicketGoodList()
                    }
                }
                /**
                 * 底部控制
                 * */
                Row(
                    modifier = Modifier
                        .zIndex(2f)
                        .shadow(10.dp)
                        .height(50.dp)
                        .background(smartTheme(MaterialTheme.colorScheme.surfaceContainerHigh, Color.White))
                        .padding(
                            start = 12.dp
                        )
                        .fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Tapping the total opens the cart sheet only in the side layout; in the
                    // normal layout the tap does nothing.
                    Row(
                        modifier = Modifier.clickable(onClick = {
                            if (switchLayout.value != "normal") {
                                showCartSheet.value = true
                            }
                        }), verticalAlignment = Alignment.CenterVertically
                    ) {
                        if (switchLayout.value != "normal") {
                            Icon(
                                Icons.Filled.ShoppingCart,
                                contentDescription = "购物车",
                                modifier = Modifier.padding(end = 8.dp),
                                tint = MaterialTheme.colorScheme.primary
                            )
                        }
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                "总价:", modifier = Modifier.padding(end = 4.dp),
                                fontWeight = FontWeight.Bold, fontSize = 4.em
                            )
                            // The total is the sum of count × price over the ticket lines, e.g. 2
                            // × 15 + 1 × 8 = 38, formatted by priceFormatNumber. No discount
                            // enters this sum.
                            AnimateText(
                                (selectedGoodList.sumOf { it.number * it.good.price }).priceFormatNumber(),
                                StaticColors.PriceHighlight.value, 7.em, FontWeight.Bold
                            )
                        }
                    }


                    Row {
                        // Reset only opens the confirmation dialog; ticketsModel.reset runs from
                        // that dialog's confirm button.
                        ActionIconButtonSmall(
                            text = "重置",
                            icon = Icons.Filled.Refresh,
                            type = ActionIconButtonSmallType.Warning,
                            onClick = {
                                showResetDialog = true
                            }
                        )
                        // Save is enabled only when there is at least one line, no save is in
                        // progress, and no print is running while print-on-create is on. With
                        // print-on-create off, the printing state affects neither the label, the
                        // loading state nor enabled.
                        ActionIconButtonSmall(
                            text = if (GlobalStore.printWhenCreatingTicket.value && printing.value) "打印中..." else "保存",
                            icon = Icons.AutoMirrored.Filled.Send,
                            loading = if (GlobalStore.printWhenCreatingTicket.value) printing.value else false,
                            enabled = selectedGoodList.isNotEmpty() && !saving.value &&
                                    (!GlobalStore.printWhenCreatingTicket.value || !printing.value),
                            onClick = {
                                save()
                            }
                        )
                    }
                }
                // Adds the outer bottom padding again inside the content, in addition to the
                // scaffold's bottomBar spacer.
                Spacer(modifier = Modifier.height(ctx.outerPadding.calculateBottomPadding()))

            }

        },
    )
    // Composed after the Scaffold so the QR dialog opened from the save snackbar is drawn on this
    // page.
    SaveSuccess()

    if (showResetDialog) {
        // Confirming calls reset and then closes the dialog. Cancelling, or dismissing by tapping
        // outside, only closes it.
        AlertDialog(
            onDismissRequest = {
                showResetDialog = false
            },
            confirmButton = {
                Button(
                    onClick = {
                        ticketsModel.reset()
                        showResetDialog = false
                    },
                    shape = RoundedCornerShape(4.dp)
                ) {
                    Text("确定")
                }
            },
            dismissButton = {
                Button(
                    onClick = {
                        showResetDialog = false
                    },
                    shape = RoundedCornerShape(4.dp)
                ) {
                    Text("取消")
                }
            },
            title = {
                Text("重置单据")
            },
            text = {
                Text("确定要清空当前单据吗?")
            },
            shape = RoundedCornerShape(6.dp),
            containerColor = smartTheme(MaterialTheme.colorScheme.surface, Color.White),
        )
    }

    if (showCartSheet.value) {
        // The sheet's callback closes it by clearing showCartSheet.
        CartBottomSheet {
            showCartSheet.value = false
        }
    }
}
