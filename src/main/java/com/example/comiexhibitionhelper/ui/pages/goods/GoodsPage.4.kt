package com.example.comiexhibitionhelper.ui.pages.goods

import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.TooltipState
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.rememberNavController
import com.drake.net.utils.scope
import com.example.comiexhibitionhelper.data.model.AppUIContext
import com.example.comiexhibitionhelper.data.model.BlueToothVM
import com.example.comiexhibitionhelper.data.model.BluetoothSyncVM
import com.example.comiexhibitionhelper.data.model.DiscountVM
import com.example.comiexhibitionhelper.data.model.GlobalStore
import com.example.comiexhibitionhelper.data.model.Good
import com.example.comiexhibitionhelper.data.model.GoodsModel
import com.example.comiexhibitionhelper.data.model.SyncGood
import com.example.comiexhibitionhelper.data.model.TicketsModel
import com.example.comiexhibitionhelper.data.model.WiFiSyncVM
import com.example.comiexhibitionhelper.service.DatabaseType
import com.example.comiexhibitionhelper.service.generateInboundBarCodeBitmap
import com.example.comiexhibitionhelper.service.generateInboundQrCodeBitmap
import com.example.comiexhibitionhelper.service.getGoodBarCodeTemplate
import com.example.comiexhibitionhelper.service.getGoodQrTemplate
import com.example.comiexhibitionhelper.service.saveQrCodeToGallery
import com.example.comiexhibitionhelper.ui.components.BluetoothSyncDialog
import com.example.comiexhibitionhelper.ui.components.GoodQrDialog
import com.example.comiexhibitionhelper.ui.components.SnackbarType
import com.example.comiexhibitionhelper.ui.components.SyncDropdownMenu
import com.example.comiexhibitionhelper.ui.components.UseMessageParams
import com.example.comiexhibitionhelper.ui.components.WiFiSyncDialog
import com.example.comiexhibitionhelper.ui.components.requestPrinterPermissions
import com.example.comiexhibitionhelper.ui.components.useQrScanner
import com.example.comiexhibitionhelper.ui.components.useQrSelector
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

/**
 * Holds the message function from the latest composition. Callbacks read it when they fire, so
 * they use whatever was assigned last. Until GoodsPage has composed once it is null, and every
 * `messager?.invoke` call does nothing.
 */
private var messager: ((UseMessageParams) -> Job)? = null

// 商品管理页面
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GoodsPage(context: AppUIContext = AppUIContext(
    rememberNavController(),
    PaddingValues(),
)) {
    val ctx = LocalContext.current

    // viewModel returns the same instance across recompositions, scoped to the nearest
    // ViewModelStoreOwner.
    val blueToothVM = viewModel<BlueToothVM>()
    val goodsModel = viewModel<GoodsModel>()
    val discountVM = viewModel<DiscountVM>()
    val ticketsModel = viewModel<TicketsModel>()

    /**
     * 控制顶部app-bar显示的状态
     */
    val appBarType = rememberSaveable { mutableStateOf(0) }

    // Positional destructuring: the names bind in the component order of goodFormModal's return
    // value, not by name.
    val (goodForm, goodFormVisible, closeGoodForm, handleGoodEdit) = goodFormModal()

    // Positional destructuring: the order must match the components returned by discountFormModal.
    val (discountForm, discountFormVisible, resetDiscountForm, handleEditDiscount, discountFormType) = discountFormModal()

    val checkedList by goodsModel.checkedList.collectAsState()
    val showCheckboxes by goodsModel.showCheckboxes.collectAsState()

    // Every opener shown in this file sets this to true before showing the form.
    val isAddMode = remember { mutableStateOf(true) }
    // 显示商品条码对话框
    val showGoodQrDialog = remember { mutableStateOf(false) }
    val bottomActionMenuVisible = remember { mutableStateOf(false) }
    val scanSheetVisible = remember { mutableStateOf(false) }
    val showWifiSyncDialog = remember { mutableStateOf(false) }
    val showBluetoothSyncDialog = remember { mutableStateOf(false) }

    val wiFiSyncVM = viewModel<WiFiSyncVM>()
    val bluetoothSyncVM = viewModel<BluetoothSyncVM>()
    // The request waiting on the storage permission dialog, as (code, uuid, isBarcode). It is null
    // when nothing is pending. Both result branches reset it, so a stale request is never replayed
    // on a later grant.
    val pendingBarcodeCode = remember { mutableStateOf<Triple<String, String, Boolean>?>(null) } // code, uuid, isBarcode

    // 权限请求启动器
    val permissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
        onResult = { isGranted ->
            if (isGranted) {
                // On a grant, the image is built from the stored request and the request is then
                // cleared. If generation returns null, nothing is saved and no message is shown
                // here.
                pendingBarcodeCode.value?.let { (code, uuid, isBarcode) ->
                    val bitmap = if (isBarcode) {
                        code.generateInboundBarCodeBitmap(uuid)
                    } else {
                        code.generateInboundQrCodeBitmap(uuid)
                    }
                    if (bitmap != null) {
                        val prefix = if (isBarcode) "入库条码_" else "入库二维码_"
                        // The file name is prefix, uuid and current millis, for example
                        // 入库条码_<uuid>_1700000000000. The timestamp keeps repeated saves of the
                        // same good from sharing a name.
                        ctx.saveQrCodeToGallery(bitmap, "${prefix}${uuid}_${System.currentTimeMillis()}")
                    }
                    pendingBarcodeCode.value = null
                }
            } else {
                messager?.invoke(UseMessageParams(
                    text = "需要存储权限才能保存图片"
                ))
                pendingBarcodeCode.value = null
            }
        }
    )

    // Arguments are (code, uuid, isBarcode). isBarcode picks between the barcode and the QR
    // generator. From API 29 the image is saved at once; below that, the save waits until
    // WRITE_EXTERNAL_STORAGE is granted.
    val onBarcodeAction: (String, String, Boolean) -> Unit = { code, uuid, isBarcode ->
        // Android 10 (API 29) 及以上无需运行时申请存储权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || ContextCompat.checkSelfPermission(
                ctx,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            // 图片生成逻辑，保存到相册
            val bitmap = if (isBarcode) {
                code.generateInboundBarCodeBitmap(uuid)
            } else {
                code.generateInboundQrCodeBitmap(uuid)
            }
            if (bitmap != null) {
                ctx.saveQrCodeToGallery(bitmap, if (isBarcode) "入库条码_${uuid}_${System.currentTimeMillis()}" else "入库二维码_${uuid}_${System.currentTimeMillis()}")
            } else {
                messager?.invoke(UseMessageParams(
                    text = if (isBarcode) "生成条码失败" else "生成二维码失败"
                ))
            }
        } else {
            // The launcher's result callback only receives the granted flag. The code, uuid and
            // barcode choice are therefore stored here before launching, and the result handler
            // reads them back.
            pendingBarcodeCode.value = Triple(code, uuid, isBarcode)
            permissionLauncher.launch(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
    }

    val onInboundQrCode = { code: String, uuid: String ->
        onBarcodeAction(code, uuid, false)
    }

    // 获取当前提供的message服务
    messager = context.useMessage
    // The lambda calls context.useMessage each time it runs instead of holding an earlier value.
    setDiscountMessager { params -> context.useMessage(params) }

    // 扫码或选图得到的结果交给商品模型处理
    val handleScanResult: (String) -> Unit = { res ->
        goodsModel.inboundByScanResult(res, ticketsModel)
    }

    // Only the first component of the hook's return value is kept; it is invoked later to start a
    // scan. Both hooks send their result through handleScanResult.
    val onScanHandler = useQrScanner(messager) { res -> handleScanResult(res) }.component1()
    val onSelectHandler = useQrSelector(messager) { res -> handleScanResult(res) }.component1()

    val (exportScv, importScv) = useScv(messager)

    //打印商品二维码
    val printGoodQr = {
        val len = checkedList.size
        val selectedGood = (
            if (len != 1) checkedList.find { !it.setIds.isNullOrEmpty() }
            else checkedList.first()
        ) as Good
        val text = getGoodQrTemplate(selectedGood)
        scope(Dispatchers.IO) {
            // Printing runs on Dispatchers.IO so the Bluetooth work stays off the main thread.
            // With exactly one good checked, that good is printed. Otherwise the first checked
            // good with non-empty setIds is used.
            com.example.comiexhibitionhelper.ui.pages.goods.printGoodQr(blueToothVM, text, context)
        }
    }
    // requestPrinterPermissions receives printGoodQr without running it. The returned function is
    // what the action sheet calls.
    val handlePrintGQrByBt = requestPrinterPermissions(printGoodQr)

    //打印商品条码
    val printGoodBarCode = {
        val len = checkedList.size
        val selectedGood = (
            if (len != 1) checkedList.find { !it.setIds.isNullOrEmpty() }
            else checkedList.first()
        ) as Good
        val text = getGoodBarCodeTemplate(selectedGood)
        scope(Dispatchers.IO) {
            // Uses the same good selection as the QR print, with the barcode template instead.
            com.example.comiexhibitionhelper.ui.pages.goods.printGoodBarCode(blueToothVM, text, context)
        }
    }
    val handlePrintGBarByBt = requestPrinterPermissions(printGoodBarCode)

    val tooltipState = TooltipState(
        initialIsVisible = false,
        isPersistent = false
    )

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("商品管理") },
                modifier = Modifier.shadow(elevation = 6.dp),
                actions = {
                    AnimatedVisibility(appBarType.value == 0 && !showCheckboxes) {
                        // appBarType 0 with checkboxes hidden is the normal mode. Export, add and
                        // scan are shown only in that mode.
                        Row {
                            TooltipBox(
                                positionProvider = TooltipDefaults.rememberPlainTooltipPositionProvider(-70.dp),
                                tooltip = { PlainTooltip { Text("导出") } },
                                state = rememberTooltipState()
                            ) {
                                IconButton(onClick = { exportScv() }) {
                                    Icon(Icons.Filled.Share, contentDescription = "导出")
                                }
                            }
                        }
                    }
                    AnimatedVisibility(checkedList.isNotEmpty()) {
                        Row {
                            TooltipBox(
                                positionProvider = TooltipDefaults.rememberPlainTooltipPositionProvider(-70.dp),
                                tooltip = { PlainTooltip { Text("更多操作") } },
                                state = rememberTooltipState()
                            ) {
                                IconButton(onClick = { bottomActionMenuVisible.value = true }) {
                                    Icon(Icons.Filled.MoreVert, contentDescription = "更多操作")
                                }
                            }
                        }
                    }
                    // 选中多个且都不属于套装时，可组合为套装
                    AnimatedVisibility(checkedList.size > 1 && checkedList.all { it.setIds.isNullOrEmpty() }) {
                        Row {
                            TooltipBox(
                                positionProvider = TooltipDefaults.rememberPlainTooltipPositionProvider(-70.dp),
                                tooltip = { PlainTooltip { Text("组合套装") } },
                                state = rememberTooltipState()
                            ) {
                                // isAddMode is set before the form opens. On submit, the checked
                                // goods go to addOrEditGoodByModal, which is how the selected
                                // goods are grouped into a set.
                                IconButton(onClick = {
                                    if (checkedList.isNotEmpty()) {
                                        isAddMode.value = true
                                        goodFormVisible.value = true
                                    }
                                }) {
                                    Icon(Icons.Filled.Add, contentDescription = "组合套装")
                                }
                            }
                        }
                    }
                    if (GlobalStore.databaseType.value == DatabaseType.Local.value && appBarType.value == 0) {
                        // The sync menu appears only for the local database while appBarType is 0.
                        // The third callback shows the warning used when Bluetooth permission is
                        // missing.
                        SyncDropdownMenu(
                            { showWifiSyncDialog.value = true },
                            { showBluetoothSyncDialog.value = true },
                            {
                                messager?.invoke(UseMessageParams(
                                    text = "需要蓝牙权限才能使用蓝牙同步功能",
                                    type = SnackbarType.Warning
                                ))
                            }
                        )
                    }
                    AnimatedVisibility(appBarType.value == 0 && !showCheckboxes) {
                        Row {
                            TooltipBox(
                                positionProvider = TooltipDefaults.rememberPlainTooltipPositionProvider(-70.dp),
                                tooltip = { PlainTooltip { Text("添加商品") } },
                                state = tooltipState
                            ) {
                                IconButton(onClick = {
                                    isAddMode.value = true
                                    goodFormVisible.value = true
                                }) {
                                    Icon(Icons.Filled.Add, contentDescription = "添加商品")
                                }
                            }
                            IconButton(onClick = { scanSheetVisible.value = true }) {
                                Icon(Icons.Filled.Search, contentDescription = "扫码")
                            }
                        }
                    }
                    AnimatedVisibility(showCheckboxes) {
                        Row {
                            // Menu state is local to this row, and each menu item closes the menu
                            // after acting on the selection.
                            var expanded by remember { mutableStateOf(false) }
                            TooltipBox(
                                positionProvider = TooltipDefaults.rememberPlainTooltipPositionProvider(-70.dp),
                                tooltip = { PlainTooltip { Text("选择") } },
                                state = rememberTooltipState()
                            ) {
                                IconButton(onClick = { expanded = true }) {
                                    Icon(Icons.Filled.Check, contentDescription = "选择")
                                }
                                DropdownMenu(
                                    expanded = expanded,
                                    onDismissRequest = { expanded = false }
                                ) {
                                    DropdownMenuItem(
                                        text = { Text("全选") },
                                        onClick = {
                                            goodsModel.checkAll()
                                            expanded = false
                                        }
                                    )
                                    DropdownMenuItem(
                                        text = { Text("取消选择") },
                                        onClick = {
                                            goodsModel.clearChecked()
                                            expanded = false
                                        }
                                    )
                                }
                            }
                        }
                    }
                    AnimatedVisibility(appBarType.value == 1) {
                        // appBarType 1 shows only the create-activity action. The form is reset
                        // first so it opens empty rather than holding a previous edit.
                        Row {
                            TooltipBox(
                                positionProvider = TooltipDefaults.rememberPlainTooltipPositionProvider(-70.dp),
                                tooltip = { PlainTooltip { Text("创建活动") } },
                                state = rememberTooltipState()
                            ) {
                                IconButton(
                                    onClick = {
                                        resetDiscountForm()
                                        discountFormVisible.value = true
                                    }
                                ) {
                                    Icon(Icons.Filled.Add, contentDescription = "创建活动")
                                }
                            }
                        }
                    }
                },
            )
        },
    ) { innerPadding ->
        GoodKeepStoreGroupView(innerPadding, context, appBarType, discountVM, handleEditDiscount)
    }

    if (scanSheetVisible.value) {
        ModalBottomSheet(
            onDismissRequest = { scanSheetVisible.value = false }
        ) {
            Column(modifier = Modifier.padding(16.dp)) {
                // The sheet is hidden before the scanner starts, so it is not left open behind the
                // scan screen.
                TextButton(onClick = {
                    scanSheetVisible.value = false
                    onScanHandler()
                }) { Text("扫描二维码") }
                TextButton(onClick = {
                    scanSheetVisible.value = false
                    onSelectHandler()
                }) { Text("从相册选择") }
            }
        }
    }

    if (bottomActionMenuVisible.value) {
        ModalBottomSheet(
            onDismissRequest = { bottomActionMenuVisible.value = false }
        ) {
            Column(modifier = Modifier.padding(16.dp)) {
                TextButton(onClick = {
                    bottomActionMenuVisible.value = false
                    handlePrintGQrByBt()
                }) { Text("打印商品二维码") }
                TextButton(onClick = {
                    bottomActionMenuVisible.value = false
                    handlePrintGBarByBt()
                }) { Text("打印商品条码") }
                // Acts only on the first checked good, with its name as the encoded code and its
                // uuid in the file name. An empty selection does nothing.
                TextButton(onClick = {
                    bottomActionMenuVisible.value = false
                    checkedList.firstOrNull()?.let { good -> onInboundQrCode(good.name, good.uuid) }
                }) { Text("保存入库二维码") }
                // Same as the QR save, but with isBarcode set to true, so the barcode generator
                // and file prefix are used.
                TextButton(onClick = {
                    bottomActionMenuVisible.value = false
                    checkedList.firstOrNull()?.let { good -> onBarcodeAction(good.name, good.uuid, true) }
                }) { Text("保存入库条码") }
                TextButton(onClick = {
                    bottomActionMenuVisible.value = false
                    showGoodQrDialog.value = true
                }) { Text("查看商品二维码") }
                TextButton(onClick = {
                    bottomActionMenuVisible.value = false
                    importScv()
                }) { Text("导入") }
            }
        }
    }

    if (showGoodQrDialog.value) {
        // Goods are copied into SyncGood for the dialog. Null tags become an empty list of names.
        // Sorting by id makes the order independent of the order in which goods were checked.
        val list = checkedList.map { good ->
            SyncGood(
                id = good.id,
                name = good.name,
                price = good.price,
                stock = good.stock,
                tags = good.tags?.map { it.name } ?: emptyList(),
                setIds = good.setIds,
                remark = good.remark,
                uuid = good.uuid
            )
        }.sortedBy { it.id }
        GoodQrDialog(
            goods = list,
            onDismiss = { showGoodQrDialog.value = false }
        )
    }

    // 下方显示的模态框，用与弹出库存新增或编辑信息表单
    FormDialog(
        GoodFormModalReturn(goodForm, goodFormVisible, closeGoodForm, handleGoodEdit),
        ticketsModel,
        isAddMode.value
    ) {
        // Tickets are loaded first so the save has the ticket list. The form is closed only after
        // addOrEditGoodByModal returns inside this coroutine.
        scope {
            val list = ticketsModel.findAllTickets()
            // When checkboxes are shown, the checked goods are passed along with the form.
            // Otherwise an empty list is passed, so a plain add or edit never picks up the current
            // selection.
            goodsModel.addOrEditGoodByModal(
                goodForm = goodForm,
                checkedGoods = if (showCheckboxes) checkedList else emptyList(),
                ticketList = list
            )
            closeGoodForm()
            goodFormVisible.value = false
        }
    }

    // 新增编辑活动模态框
    DiscountFormDialog(
        DiscountFormModalReturn(
            discountForm,
            discountFormVisible,
            resetDiscountForm,
            handleEditDiscount,
            discountFormType
        )
    ) {
        // The form type is read before reset, so the submit sees the mode the dialog was opened
        // in.
        discountVM.submitDiscountForm(discountForm, discountFormType.value)
        resetDiscountForm()
        discountFormVisible.value = false
    }

    if (showWifiSyncDialog.value) {
        // These states are collected only while the dialog is shown. In selection mode just the
        // checked goods are offered for sync; otherwise the whole good list is offered.
        val selectedGood by goodsModel.checkedList.collectAsState()
        val totalGood by goodsModel.goodList.collectAsState()
        val list = if (showCheckboxes) selectedGood else totalGood

        WiFiSyncDialog(
            wiFiSyncVM = wiFiSyncVM,
            goodsModel = goodsModel,
            ticketsModel = ticketsModel,
            discountVM = discountVM,
            goods = list,
            onDismiss = { showWifiSyncDialog.value = false }
        )
    }

    if (showBluetoothSyncDialog.value) {
        // Same choice as the Wi-Fi dialog: checked goods in selection mode, otherwise all goods.
        val selectedGood by goodsModel.checkedList.collectAsState()
        val totalGood by goodsModel.goodList.collectAsState()
        val list = if (showCheckboxes) selectedGood else totalGood

        BluetoothSyncDialog(
            bluetoothSyncVM = bluetoothSyncVM,
            goodsModel = goodsModel,
            ticketsModel = ticketsModel,
            discountVM = discountVM,
            goods = list,
            onDismiss = { showBluetoothSyncDialog.value = false }
        )
    }
}
