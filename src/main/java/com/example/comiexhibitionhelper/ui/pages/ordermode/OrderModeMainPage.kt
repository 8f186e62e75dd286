/*
 * Provides the order-taking screen: a tag list beside a goods grid on screens at least 600dp wide,
 * or a goods list otherwise, above a bottom bar with the cart total and buttons to open the cart,
 * clear it and place the order. On entry it leaves for the tickets route unless the order-mode
 * preference is on, and it reloads the goods list. Placing an order saves the ticket, refreshes
 * goods and clears stock, then may print over Bluetooth, shows a success dialog, sends to selected
 * USB devices and syncs the ticket. The page and the private grid get TicketsModel and GoodsModel
 * through viewModel(), so under the same owner they share one cart and one goods list. Five quick
 * taps on the title open a password dialog that turns order mode off.
 */
package com.example.comiexhibitionhelper.ui.pages.ordermode

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.util.Log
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
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.zIndex
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import com.drake.net.utils.scope
import com.example.comiexhibitionhelper.data.model.AppUIContext
import com.example.comiexhibitionhelper.data.model.BlueToothVM
import com.example.comiexhibitionhelper.data.model.BluetoothSyncVM
import com.example.comiexhibitionhelper.data.model.GlobalStore
import com.example.comiexhibitionhelper.data.model.GoodsModel
import com.example.comiexhibitionhelper.data.model.TicketsModel
import com.example.comiexhibitionhelper.data.static_.Routes
import com.example.comiexhibitionhelper.data.static_.StaticColors
import com.example.comiexhibitionhelper.service.PreferencesKeys
import com.example.comiexhibitionhelper.service.PreferencesManager
import com.example.comiexhibitionhelper.service.USBDeviceManager
import com.example.comiexhibitionhelper.service.USBTransmissionService
import com.example.comiexhibitionhelper.service.priceFormatNumber
import com.example.comiexhibitionhelper.service.smartTheme
import com.example.comiexhibitionhelper.ui.components.ActionIconButtonSmall
import com.example.comiexhibitionhelper.ui.components.ActionIconButtonSmallType
import com.example.comiexhibitionhelper.ui.components.AnimateText
import com.example.comiexhibitionhelper.ui.components.OrderSuccessDialog
import com.example.comiexhibitionhelper.ui.components.SnackbarType
import com.example.comiexhibitionhelper.ui.components.SwipeRefreshBox
import com.example.comiexhibitionhelper.ui.components.UseMessageParams
import com.example.comiexhibitionhelper.ui.components.useAndroidScope
import com.example.comiexhibitionhelper.ui.pages.tickets.CartBottomSheet
import com.example.comiexhibitionhelper.ui.pages.tickets.GoodList
import com.example.comiexhibitionhelper.ui.pages.tickets.TagList
import kotlinx.coroutines.Dispatchers
import kotlin.math.max

/**
 * 点单模式主页面。
 * 使用：
 * - smartTheme(...) 手动切换自定义色（黑/白）
 * - MaterialTheme.colorScheme 获取系统语义色（背景/容器/文字等）
 * - StaticColors.xxx 固定色直接引用
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun OrderModeMainPage(ctx: AppUIContext) {
    val context = LocalContext.current
    val preferencesManager = PreferencesManager(context)

    // ViewModel 群
    val goodViewModel = viewModel<GoodsModel>()
    // Within one ViewModelStoreOwner these calls return the same instances as the ones in
    // OrderModeMainPageGoodGridList and the imported ticket components, which is how the cart
    // total here follows items added elsewhere.
    val ticketViewModel = viewModel<TicketsModel>()
    val blueToothVM = viewModel<BlueToothVM>()
    val vm = viewModel<BluetoothSyncVM>()

    // USB 设备和服务
    val usbDeviceManager = remember { USBDeviceManager(context) }
    // remember keeps a single manager and service for as long as this page stays in composition,
    // rather than building new ones on each recomposition.
    val usbTransmissionService = remember { USBTransmissionService(context) }

    // LaunchedEffect(Unit) runs once when the page enters composition, not again on recomposition.
    LaunchedEffect(Unit) {
        // 初始化蓝牙同步服务
        vm.initBluetoothSyncService(context)
    }
    // 退出点单模式入口（连续快速点击标题五次出现）
    var showModeDialog by remember { mutableStateOf(false) }
    var inputPassword by remember { mutableStateOf("") }
    // Counts title taps that came within two seconds of the previous tap; the click handler in the
    // top bar reads and resets it together with lastClickTime.
    var secondClickCount by remember { mutableIntStateOf(0) }
    var lastClickTime by remember { mutableLongStateOf(0L) }

    // 购物车 / UI 状态
    val ticketGoods by ticketViewModel.ticketGoodList.collectAsState()
    // These are kept as MutableState objects rather than delegated values so the lambdas below and
    // OrderSuccessDialog receive the state holder itself.
    val showSecondDialog = remember { mutableStateOf(false) }
    val showCartSheet = remember { mutableStateOf(false) }
    val showSendingDialog = remember { mutableStateOf(false) }
    val showSuccessDialog = remember { mutableStateOf(false) }
    // Although named as a count, this receives the order number from saveTicket and is shown in
    // the success dialog.
    var successCount by remember { mutableIntStateOf(0) }
    var successTotal by remember { mutableDoubleStateOf(0.0) }
    var successUri by remember { mutableStateOf<Uri?>(null) }

    // 返回拦截（未启用）
    BackHandler(enabled = false) {}

    // 进入时校验点单模式开关，未开启则回到票据页
    LaunchedEffect(Unit) {
        // When the key has never been written, the default of false applies, so a fresh install is
        // sent straight back to the tickets page.
        val enabled = preferencesManager.getBoolean(PreferencesKeys.OrderModeEnabled.value, false)
        if (!enabled) {
            // popUpTo with inclusive = false pops everything above the existing tickets entry and
            // keeps that entry; launchSingleTop stops a second copy from being pushed on top of
            // it.
            ctx.controller.navigate(Routes.Tickets.value) {
                popUpTo(Routes.Tickets.value) { inclusive = false }
                launchSingleTop = true
            }
        }
    }

    // 进入时刷新商品列表
    LaunchedEffect(Unit) {
        goodViewModel.getGoodList()
    }

    // 提交点单
    val createOrder = useAndroidScope {
        // Every step below runs in the saveTicket callback, so it happens only after the save
        // attempt has produced an order number and, possibly, a saved ticket.
        ticketViewModel.saveTicket { orderNumber, savedTicket ->
            // 刷新商品列表，完成后清理库存
            goodViewModel.getGoodList {
                // Stock is cleared only from the refresh callback, after the goods list has
                // reloaded.
                ticketViewModel.clearStock()
            }
            // When no ticket was saved, the goods refresh above still runs, but printing, the
            // success dialog, USB sending and sync are all skipped.
            val ticket = savedTicket ?: return@saveTicket

            // 创建时自动打印（缺少蓝牙权限则不打印）
            if (GlobalStore.printWhenCreatingTicket.value) {
                // From Android 12 (API 31, VERSION_CODES.S) the runtime BLUETOOTH_SCAN permission
                // is checked; earlier releases check the install-time BLUETOOTH permission.
                val hasPermission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    ContextCompat.checkSelfPermission(
                        context, Manifest.permission.BLUETOOTH_SCAN
                    ) == PackageManager.PERMISSION_GRANTED
                } else {
                    ContextCompat.checkSelfPermission(
                        context, Manifest.permission.BLUETOOTH
                    ) == PackageManager.PERMISSION_GRANTED
                }
                // Without the Bluetooth permission only the printing is skipped; the success
                // dialog, USB sending and Bluetooth sync below still run.
                if (hasPermission) {
                    // While this flag is true, the order button is disabled and shows its loading
                    // label; finally sets it back to false once the print coroutine ends.
                    showSendingDialog.value = true
                    scope(Dispatchers.IO) {
                        blueToothVM.printTicket(ticket, ctx)
                    }.finally { showSendingDialog.value = false }
                }
            }

            val payable = ticket.total
            // 读取成功弹窗展示的图片
            scope {
                // The stored QR-code URI string is read inside a coroutine and parsed; when
                // nothing is stored, successUri becomes null.
                successUri = preferencesManager.getString(PreferencesKeys.OrderModeQrCodeUri.value)?.let { Uri.parse(it) }
            }
            successCount = orderNumber
            // Example: with 2 items at 15.0 and 1 at 8.5, ticket.total would be 38.5, the figure
            // shown in the success dialog.
            successTotal = payable
            showSuccessDialog.value = true

            // 发送给选中的USB设备
            val selectedUsbDevices = usbDeviceManager.getSelectedDevices()
            Log.d("OrderMode", "selectedUsbDevices size: ${selectedUsbDevices.size}")
            // Nothing is sent over USB when no device is selected; otherwise the transfer runs on
            // the IO dispatcher, apart from the UI thread.
            if (selectedUsbDevices.isNotEmpty()) {
                scope(Dispatchers.IO) {
                    transmitUsbOrder(selectedUsbDevices, ticket, usbTransmissionService, ctx)
                }
            }

            // 蓝牙同步订单
            scope(Dispatchers.IO) {
                // The default is true, so sync is on until the user explicitly turns the
                // preference off.
                val syncEnabled = preferencesManager.getBoolean(PreferencesKeys.AutoSyncAfterCreating.value, true)
                if (syncEnabled) {
                    // Any error text passed back by syncTicket is shown to the user as an error
                    // snackbar.
                    vm.syncTicket(ticket, orderNumber) { ctx.useMessage(UseMessageParams(it, 300.dp, type = SnackbarType.Error)) }
                }
            }
        }
    }

    // 页面内容
    val content: @Composable (PaddingValues) -> Unit = {
        Column {
            // This empty row holds only the Scaffold's top padding, pushing the content below the
            // top app bar.
            Row(Modifier.padding(top = it.calculateTopPadding())) {}

            // weight(1f) lets the goods area take all height the bottom bar does not use.
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 5.dp, vertical = 0.dp)
                    .weight(1f)
            ) {
                TagList()
                // The layout switches at a 600dp screen width; for example, a 411dp phone gets the
                // single-column GoodList and an 800dp tablet gets the grid.
                val isWide = LocalConfiguration.current.screenWidthDp >= 600
                if (isWide) OrderModeMainPageGoodGridList() else GoodList(1f, "side", true)
            }

            // 底部总价与操作栏
            Column(
                Modifier
                    .zIndex(2f)
                    .shadow(10.dp)
                    .background(smartTheme(MaterialTheme.colorScheme.surfaceContainerHigh, Color.White))
                    .padding(12.dp)
                    .fillMaxWidth()
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        Icons.Filled.ShoppingCart,
                        "购物车",
                        Modifier.padding(end = 8.dp),
                        tint = MaterialTheme.colorScheme.primary
                    )
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The total is recomputed from the collected cart on each recomposition;
                        // for example, 3 items at 12.0 and 1 at 5.0 give 41.0.
                        val totalPrices = ticketGoods.sumOf { it.number * it.good.price }
                        Text(
                            "总价:",
                            modifier = Modifier.padding(end = 4.dp),
                            fontSize = 4.em,
                            fontWeight = FontWeight.Bold
                        )
                        AnimateText(
                            totalPrices.priceFormatNumber(),
                            color = StaticColors.PriceHighlight.value,
                            fontSize = 7.em,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }

                Row(
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                    horizontalArrangement = Arrangement.End,
                ) {
                    ActionIconButtonSmall(
                        icon = Icons.Filled.ShoppingCart, text = "购物车", type = ActionIconButtonSmallType.Primary
                    ) { showCartSheet.value = true }

                    // This button only opens the confirmation dialog; the cart is reset when the
                    // user confirms there.
                    ActionIconButtonSmall(
                        icon = Icons.Filled.Refresh, text = "清空", type = ActionIconButtonSmallType.Warning
                    ) { showSecondDialog.value = true }

                    // The order button is disabled while the cart is empty, while a print is
                    // running, or while createOrder reports that it is still loading.
                    val disabled = (ticketGoods.isEmpty() || showSendingDialog.value)
                    ActionIconButtonSmall(
                        icon = Icons.AutoMirrored.Filled.Send,
                        text = if (showSendingDialog.value) "下单中..." else "下单",
                        enabled = !disabled && !createOrder.loading.value,
                        loading = showSendingDialog.value
                    ) { createOrder.start() }
                }
            }

            // Adds the bottom inset from the outer layout padding so the action bar sits above it.
            Spacer(Modifier.height(ctx.outerPadding.calculateBottomPadding()))
        }
    }

    Scaffold(modifier = Modifier, topBar = {
        TopAppBar(title = {
            Text(
                GlobalStore.groupName.value.ifEmpty { "点单模式" },
                modifier = Modifier.clickable {
                    // Each tap within 2000 ms of the previous one adds to the count; a slower tap
                    // restarts the count at 1. Example: taps at 0, 500, 1000, 1500 and 1900 ms
                    // give counts 1 to 5 and open the dialog.
                    val now = System.currentTimeMillis()
                    if (now - lastClickTime < 2000) {
                        secondClickCount++
                        if (secondClickCount >= 5) {
                            // The count goes back to 0 so that a further set of five quick taps is
                            // needed to open the dialog again.
                            showModeDialog = true; secondClickCount = 0
                        }
                    } else secondClickCount = 1
                    // lastClickTime starts at 0, so the first tap is always more than two seconds
                    // after it and sets the count to 1.
                    lastClickTime = now
                })
        }, modifier = Modifier.zIndex(2f).shadow(2.dp))
    }, content = content)

    // 退出点单模式密码弹窗
    if (showModeDialog) {
        AlertDialog(onDismissRequest = {
            showModeDialog = false
            inputPassword = ""
        }, confirmButton = {
            Button(enabled = inputPassword.isNotEmpty(), onClick = {
                val input = inputPassword
                scope {
                    // The typed text was copied into input before this coroutine starts, because
                    // inputPassword is cleared right after the scope is launched and may already
                    // be empty when this code runs.
                    val pwd = preferencesManager.getString(PreferencesKeys.OrderModePassword.value) ?: ""
                    if (input == pwd) {
                        // The flag is turned off before navigating, so the entry check on this
                        // page would send the user back if it were opened again.
                        preferencesManager.editBoolean(PreferencesKeys.OrderModeEnabled.value, false)
                        ctx.controller.navigate(Routes.Tickets.value) {
                            popUpTo(Routes.Tickets.value) { inclusive = false }
                            launchSingleTop = true
                        }
                    } else {
                        ctx.useMessage(UseMessageParams("密码错误", 300.dp, type = SnackbarType.Error))
                    }
                }
                showModeDialog = false
                inputPassword = ""
            }) { Text("退出点单模式", color = Color.Black) }
        }, dismissButton = {
            Button(onClick = {
                showModeDialog = false
                inputPassword = ""
            }) { Text("取消", color = Color.Black) }
        }, title = {
            Text("退出点单模式")
        }, text = {
            Column {
                Text("请输入退出密码以确认退出点单模式：")
                Spacer(Modifier.height(16.dp))
                // 输入框背景色随深浅主题切换
                val containerColor = smartTheme(Color.DarkGray, Color.White)
                OutlinedTextField(
                    value = inputPassword,
                    onValueChange = { inputPassword = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("退出密码") },
                    colors = TextFieldDefaults.colors(
                        focusedContainerColor = containerColor,
                        unfocusedContainerColor = containerColor
                    )
                )
            }
        })
    }

    // Confirming this dialog resets the ticket model, which empties the cart shown in the bottom
    // bar.
    if (showSecondDialog.value) {
        AlertDialog(onDismissRequest = { showSecondDialog.value = false }, confirmButton = {
            Button(onClick = {
                ticketViewModel.reset()
                showSecondDialog.value = false
            }) { Text("确定", color = Color.Black) }
        }, dismissButton = {
            Button(onClick = { showSecondDialog.value = false }) { Text("取消", color = Color.Black) }
        }, title = {
            Text("清空购物车")
        }, text = {
            Text("确定要清空购物车吗？")
        }, shape = RoundedCornerShape(6.dp))
    }

    if (showCartSheet.value) {
        CartBottomSheet(onDismiss = { showCartSheet.value = false })
    }

    // Dismissing the success dialog is what resets the cart after a successful order, so the
    // ordered items stay in the cart until that dialog is closed.
    OrderSuccessDialog(
        show = showSuccessDialog,
        total = successTotal,
        orderNumber = successCount,
        imageUri = successUri,
        onDismiss = {
            showSuccessDialog.value = false
            ticketViewModel.reset()
        }
    )
}

// ---------------- 商品网格 ----------------
@Composable
private fun OrderModeMainPageGoodGridList(
    width: Float = 1f, layout: String = "side"
) {
    val ticketViewModel = viewModel<TicketsModel>()
    val goodViewModel = viewModel<GoodsModel>()

    val goodList by goodViewModel.goodList.collectAsState()
    val ticketGoods by ticketViewModel.ticketGoodList.collectAsState()
    val selectedTags by ticketViewModel.selectedTagList.collectAsState()

    val lazyGridState = rememberLazyGridState()
    // Roughly one column per 360dp of width, with never fewer than two; for example, 600dp gives
    // 600 / 360 = 1, which is raised to 2, and 1100dp gives 3.
    val columns = max(2, LocalConfiguration.current.screenWidthDp / 360)

    // The callback supplied by SwipeRefreshBox is called from getGoodList's completion callback,
    // so it runs only after the reload has finished.
    SwipeRefreshBox(onRefresh = {
        goodViewModel.getGoodList { it() }
    }, width = width) {

        // With no tags selected, every good is shown; otherwise a good must carry every selected
        // tag, matched by name. A good with null tags is therefore hidden whenever any tag is
        // selected.
        val goods = goodList.filter { g ->
            if (selectedTags.isEmpty()) true
            else selectedTags.all { tag -> g.tags?.any { it.name == tag.name } == true }
        }

        LazyVerticalGrid(
            columns = GridCells.Fixed(columns),
            modifier = Modifier.fillMaxWidth(width).fillMaxHeight(),
            state = lazyGridState,
            contentPadding = PaddingValues(
                start = if (layout == "side") 10.dp else 5.dp,
                top = 10.dp,
                end = 5.dp,
                bottom = 10.dp
            ),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Items are keyed by id, so each good keeps its item state when the filter changes;
            // Compose's lazy layouts require these keys to be unique.
            items(goods, key = { it.id }) { good ->
                GoodGridItem(
                    good = good,
                    layout = layout,
                    ticketViewModel = ticketViewModel,
                    ticketGoods = ticketGoods,
                )
            }
        }
    }
}
