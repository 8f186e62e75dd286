/*
 * Builds the goods management screen: a top bar whose actions depend on the selected tab and on
 * batch mode, a tab switch between the goods list and the discount list, and one row per good with
 * edit, delete and a batch checkbox. The top bar, the rows and the bottom sheets share the
 * GoodsModel flows showCheckboxes and checkedList, so a long press on any row switches every row
 * and the top bar into batch mode. Scanned or picked codes, printing, saved inbound codes and the
 * Wi-Fi and Bluetooth sync dialogs all act on the checked goods, or on the whole list when batch
 * mode is off. Feedback goes through the file-level messager, which GoodsPage assigns on each
 * composition, so helpers that run before the page has composed show no message.
 */
package com.example.comiexhibitionhelper.ui.pages.goods

import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.Crossfade
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.AutoStories
import androidx.compose.material.icons.filled.Autorenew
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.FastForward
import androidx.compose.material.icons.filled.Loop
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.TooltipState
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.rememberNavController
import com.drake.net.scope.AndroidScope
import com.drake.net.utils.scope
import com.example.comiexhibitionhelper.data.model.AppUIContext
import com.example.comiexhibitionhelper.data.model.BlueToothVM
import com.example.comiexhibitionhelper.data.model.BluetoothSyncVM
import com.example.comiexhibitionhelper.data.model.Discount
import com.example.comiexhibitionhelper.data.model.DiscountVM
import com.example.comiexhibitionhelper.data.model.GlobalStore
import com.example.comiexhibitionhelper.data.model.Good
import com.example.comiexhibitionhelper.data.model.GoodDto
import com.example.comiexhibitionhelper.data.model.GoodsModel
import com.example.comiexhibitionhelper.data.model.Statistics
import com.example.comiexhibitionhelper.data.model.SyncGood
import com.example.comiexhibitionhelper.data.model.TicketsModel
import com.example.comiexhibitionhelper.data.model.WiFiSyncVM
import com.example.comiexhibitionhelper.service.DatabaseType
import com.example.comiexhibitionhelper.service.generateInboundBarCodeBitmap
import com.example.comiexhibitionhelper.service.generateInboundQrCodeBitmap
import com.example.comiexhibitionhelper.service.getGoodBarCodeTemplate
import com.example.comiexhibitionhelper.service.getGoodQrTemplate
import com.example.comiexhibitionhelper.service.priceFormat
import com.example.comiexhibitionhelper.service.saveQrCodeToGallery
import com.example.comiexhibitionhelper.service.smartTheme
import com.example.comiexhibitionhelper.ui.components.BluetoothSyncDialog
import com.example.comiexhibitionhelper.ui.components.GoodImage
import com.example.comiexhibitionhelper.ui.components.GoodQrDialog
import com.example.comiexhibitionhelper.ui.components.RoundIcon
import com.example.comiexhibitionhelper.ui.components.RoundIconButton
import com.example.comiexhibitionhelper.ui.components.SnackbarType
import com.example.comiexhibitionhelper.ui.components.SwipeRefreshBox
import com.example.comiexhibitionhelper.ui.components.SwipeRefreshType
import com.example.comiexhibitionhelper.ui.components.SyncDropdownMenu
import com.example.comiexhibitionhelper.ui.components.UseMessageParams
import com.example.comiexhibitionhelper.ui.components.WiFiSyncDialog
import com.example.comiexhibitionhelper.ui.components.requestPrinterPermissions
import com.example.comiexhibitionhelper.ui.components.useAndroidScope
import com.example.comiexhibitionhelper.ui.components.useQrScanner
import com.example.comiexhibitionhelper.ui.components.useQrSelector
import compose.icons.FontAwesomeIcons
import compose.icons.fontawesomeicons.Solid
import compose.icons.fontawesomeicons.solid.Warehouse
import compose.icons.fontawesomeicons.solid.YenSign
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

/**
 * Shared snackbar sender for every helper in this file. It is null until GoodsPage assigns
 * context.useMessage, and every call uses ?.invoke, so messages sent before that are dropped
 * without error.
 */
private var messager: ((UseMessageParams) -> Job)? = null

/**
 * One good's row: its Surface turns a long press into a batch-mode toggle, and the row content is
 * delegated to GoodManageListItemContent with each row's own form and delete-confirm state.
 */
@Composable
fun GoodManageListItem(good: Good) {
    // viewModel() gives back the instance scoped to the current ViewModelStoreOwner, so every row
    // shares the same GoodsModel, TicketsModel and Statistics as the page.
    val goodsModel = viewModel<GoodsModel>()
    val ticketsModel = viewModel<TicketsModel>()
    val goodStatisticsModel = viewModel<Statistics>()
    val showDeleteConfirm = remember { mutableStateOf(false) }
    // Each row gets its own form state from goodFormModal, so editing one row's good does not
    // touch the page-level add form.
    val (form, openState, reset, onEdit) = goodFormModal()
    // Collected here and passed down as a State, so the row content reads it only where the
    // checkbox and the buttons are switched.
    val showCheckboxes = goodsModel.showCheckboxes.collectAsState()

    // 切换编辑模式的回调
    val toggleEditMode = remember(goodsModel) {
        {
            // The same call is made in clearAndTrigger and after a batch add in submitGoodForm;
            // here it runs on long press only, because onClick is left empty.
            goodsModel.triggerCheckboxes()
        }
    }

    // Prepare the modifier for the list item.
    val surfaceModifier = Modifier
        .fillMaxWidth()
        .combinedClickable(
            interactionSource = remember { MutableInteractionSource() },
            indication = LocalIndication.current,
            onClick = {/* 这里不处理单击事件 */ },
            onLongClick = toggleEditMode
        )

    // Card-like container: 4dp corners and 3dp shadow, with smartTheme choosing between the theme
    // surface colour and plain white.
    Surface(
        modifier = surfaceModifier,
        shape = RoundedCornerShape(4.dp),
        color = smartTheme(
            MaterialTheme.colorScheme.surface,
            Color.White,
        ),
        shadowElevation = 3.dp
    ) {
        // Argument order must match GoodManageListItemContent's parameter list, where the models
        // appear as tickets, goods and statistics.
        GoodManageListItemContent(form, openState, reset, onEdit, ticketsModel, good, goodsModel, goodStatisticsModel, showDeleteConfirm, showCheckboxes)
    }
}

/** 通过二维码同步商品 */

private fun syncGoodsByQr(
    goodsModel: GoodsModel, ticketsModel: TicketsModel, data: String
) {
    // The full tag list is passed as plain names so the sync can match tags in the QR payload. On
    // success the good list and tag list are reloaded and the tickets model is reset, so the new
    // goods show at once.
    goodsModel.syncGoodsViaQr(data, ticketsModel.fullTagList.value.map { it.name }, onError = {
        messager?.invoke(UseMessageParams("\u89e3\u6790\u5931\u8d25\uff0c\u6570\u636e\u683c\u5f0f\u4e0d\u6b63\u786e\u6216\u5185\u5bb9\u8fc7\u5bc6"))
    }, onSuccess = {
        messager?.invoke(UseMessageParams("\u540c\u6b65\u5546\u54c1\u6210\u529f"))
        goodsModel.getGoodList()
        ticketsModel.getTagList()
        ticketsModel.reset()
    })
}

/** 检查选中的商品中是否含有套装 */

private fun checkSetGoods(
    loadingState: MutableState<Boolean>,
    showDialogState: MutableState<Boolean>,
    checkBoxStatus: State<SnapshotStateList<Good>>
) {
    // A good counts as part of a set when setIds is non-null and non-empty. Example: checked goods
    // with setIds null and "" give hasSet false, so loading ends and the dialog opens; one good
    // with "4" gives the warning instead.
    val hasSet = checkBoxStatus.value.any { !it.setIds.isNullOrEmpty() }
    if (!hasSet) {
        loadingState.value = false
        showDialogState.value = true
    } else messager?.invoke(UseMessageParams("\u9009\u62e9\u7684\u5546\u54c1\u4e2d\u542b\u6709\u5957\u88c5", type = SnackbarType.Warning))
}

/**
 * Top-bar icon pair for the goods tab. It only flips the passed states to true; whatever observes
 * showUpdateDialog, refreshParamsRef and refreshAnimation does the actual work.
 */
@Composable
private fun AnimatedVisibilityScope.goodsTooltipRow(
    updateTooltipState: TooltipState,
    showUpdateDialog: MutableState<Boolean>,
    refreshAnimation: MutableState<Boolean>,
    refreshParamsRef: MutableState<Boolean>
) {
    Row {
        // 仅本地数据库时显示
        if (GlobalStore.databaseType.value == DatabaseType.Local.value) {
            // The edit button exists only when GlobalStore.databaseType equals
            // DatabaseType.Local.value; with any other database type, only the refresh button is
            // shown.
            TooltipBox(
                positionProvider = TooltipDefaults.rememberPlainTooltipPositionProvider((-70).dp),
                tooltip = {
                    PlainTooltip {
                        Text(text = "请等待 DLC")
                    }
                },
                state = updateTooltipState
            ) {
                IconButton(onClick = { showUpdateDialog.value = true }) {
                    Icon(
                        imageVector = Icons.Outlined.Edit,
                        contentDescription = "editButton"
                    )
                }
            }
        }

        TooltipBox(
            positionProvider = TooltipDefaults.rememberPlainTooltipPositionProvider((-70).dp),
            tooltip = { PlainTooltip { Text("刷新") } },
            state = rememberTooltipState(isPersistent = false)
        ) {
            // Both flags are set in the same click, so the refresh request and its animation start
            // together.
            IconButton(onClick = {
                refreshParamsRef.value = true
                refreshAnimation.value = true
            }) {
                Icon(
                    imageVector = Icons.Rounded.Refresh,
                    contentDescription = "loadData"
                )
            }
        }
    }
}

/** 记录选中状态 */
private fun readCheckedState(state: MutableState<Boolean>): Boolean = state.value

/**
 * Plain setter; checkAllGoods and clearAndTrigger use it to put the trigger back to false before
 * they call the model.
 */
private fun writeCheckedState(state: MutableState<Boolean>, newValue: Boolean) {
    state.value = newValue
}

/** 全选 */
private fun checkAllGoods(goodsModel: GoodsModel, trigger: MutableState<Boolean>) {
    // The trigger is set to false before checkAll, so an observer of the trigger sees it cleared
    // before the model changes the checked list.
    writeCheckedState(trigger, false)
    goodsModel.checkAll()
}

/** 触发 checkbox 更新 */
private fun clearAndTrigger(goodsModel: GoodsModel, trigger: MutableState<Boolean>) {
    // Same order as checkAllGoods: the trigger is cleared first, then triggerCheckboxes switches
    // batch mode.
    writeCheckedState(trigger, false)
    goodsModel.triggerCheckboxes()
}

// Composable content of a single good's list row: its image, name, price, stock, and the
// batch checkbox, edit and delete controls, plus the form dialog and the delete confirmation dialog.
@Composable
private fun GoodManageListItemContent(
    form: GoodForm,
    openState: MutableState<Boolean>,
    reset: () -> Unit,
    onEdit: (Good) -> Unit,
    tickets: TicketsModel,
    good: Good,
    goods: GoodsModel,
    statistics: Statistics,
    showDeleteConfirm: MutableState<Boolean>,
    isBatchModeOn: State<Boolean>,
) {
    // Three parts sit left to right: an optional 80dp image, a text column weighted 1f, and a
    // fixed 85dp control area, so the controls never squeeze the name.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        good.img.let {
            // The image is drawn only for a non-null, non-empty img; otherwise the text column
            // starts at the left edge.
            if (!it.isNullOrEmpty()) GoodImage(
                good.img,
                80.dp,
                8.dp,
                Modifier.padding(end = 12.dp)
            )
        }

        Column(
            modifier = Modifier.weight(1f).fillMaxWidth()
                .padding(start = 6.dp, top = 6.dp, end = 0.dp, bottom = 6.dp)
        ) {
            Text(good.name)
            Spacer(Modifier.height(6.dp))

            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Price takes half the row's width; the stock part then fills what is left.
                Row(
                    modifier = Modifier.fillMaxWidth(0.5f),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    RoundIcon(FontAwesomeIcons.Solid.YenSign, color = Color(0xffff8f79))
                    Text(
                        priceFormat(good.price),
                        modifier = Modifier.padding(start = 4.dp)
                    )
                }

                // Stock is shown only for goods with null or empty setIds; rows of goods that
                // belong to a set show only the price.
                if (good.setIds.isNullOrEmpty()) {
                    Row(
                        modifier = Modifier.fillMaxWidth(1f),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        RoundIcon(FontAwesomeIcons.Solid.Warehouse, color = Color(0xffff8f79))

                        Text(good.stock.toString(), modifier = Modifier.padding(start = 4.dp))
                    }
                }
            }

        }
        // requiredWidth(85.dp) keeps the control area the same width whether the checkbox or the
        // two buttons are visible, so the row does not jump when batch mode changes.
        Row(
            modifier = Modifier.padding(start = 0.dp, top = 0.dp, end = 6.dp, bottom = 0.dp).requiredWidth(85.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The two AnimatedVisibility blocks use opposite conditions, so at any moment one
            // shows the checkbox and the other the edit and delete buttons.
            AnimatedVisibility(isBatchModeOn.value) {
                Checkbox(
                    modifier = Modifier.padding(start = 30.dp),
                    checked = goods.ifChecked(good), onCheckedChange = remember(goods, good) {
                        { check: Boolean -> goods.check(check, good) }
                    })
            }
            AnimatedVisibility(!isBatchModeOn.value) {
                Row(
                    verticalAlignment = Alignment.Top
                ) {
                    RoundIconButton(
                        Icons.Filled.Edit,
                        onClick = remember(onEdit, good) { { onEdit(good) } },
                    )
                    Spacer(Modifier.width(6.dp))
                    RoundIconButton(
                        Icons.Filled.Delete,
                        color = smartTheme(
                            Color.LightGray,
                            Color.Gray
                        ),
                        onClick = remember { { showDeleteConfirm.value = true } },
                    )
                }
            }
        }
    }
    // The remember keys list every value goodUpdateScope captures, so the submit lambda never works
    // on stale goods, good or form.
    FormDialog(
        GoodFormModalReturn(form, openState, reset, onEdit),
        tickets,
        good.setIds.isNullOrEmpty(),
        remember(goods, good, form, reset, openState, tickets, statistics) { { goodUpdateScope(goods, good, form, reset, openState, tickets, statistics) } },
    )
    // The dialog and its useAndroidScope hook are composed only while showDeleteConfirm is true.
    if (showDeleteConfirm.value) {
        // lock comes back as a State that the confirm button reads, and callback starts
        // goodDeleteScope for this row's good.
        val (lock, callback) = useAndroidScope(
            remember(goods, good, tickets) {
                {
                    goodDeleteScope(goods, good, showDeleteConfirm, tickets)
                }
            })
        AlertDialog(
            onDismissRequest = remember { { showDeleteConfirm.value = false } },
            confirmButton = {
                Button(
                    shape = RoundedCornerShape(4.dp),
                    enabled = good.ticketGoods.isNullOrEmpty() && !lock.value,
                    onClick = remember(callback) { { callback() } },
                    content = ComposableSingletonsGoodsPage.confirmButtonContent)
            },
            dismissButton = {
                Button(
                    shape = RoundedCornerShape(4.dp),
                    onClick = remember { { showDeleteConfirm.value = false } },
                    content = ComposableSingletonsGoodsPage.cancelButtonContent)
            },
            title = ComposableSingletonsGoodsPage.deleteGoodTitle,
            text = ComposableSingletonsGoodsPage.deleteGoodText,
            shape = RoundedCornerShape(6.dp),
            containerColor = smartTheme(MaterialTheme.colorScheme.surface, Color.White)
        )
    }

}

/**
 * Builds a GoodDto from the form and sends it as an update for good.id. Text that fails to parse
 * falls back to zero: price "12.5" gives 12.5 and "abc" gives 0.0, while stock "" gives 0. On
 * success the form is reset, the dialog closed, tags reloaded, tickets reset and the statistics
 * ticket list reloaded before the message is shown.
 */
private fun goodUpdateScope(
    model: GoodsModel,
    good: Good,
    form: GoodForm,
    onFinish: () -> Unit,
    closeDialog: MutableState<Boolean>,
    ticketsModel: TicketsModel,
    statisticsModel: Statistics
): AndroidScope =
    model.updateGood(
        good.id,
        GoodDto(
            name = form.name.value,
            price = form.price.value.text.toDoubleOrNull() ?: 0.0,
            stock = form.stock.value.text.toIntOrNull() ?: 0,
            remark = form.remark.value,
            tags = form.tags.map { it.name },
            uuid = form.uuid.value,
            img = form.img.value
        )
    ) {
        onFinish()
        closeDialog.value = false
        ticketsModel.getTagList()
        ticketsModel.reset()
        statisticsModel.getTicketList()
        messager?.invoke(UseMessageParams("商品已更新", 180.dp))
    }

/**
 * Deletes by good.id; the success callback closes the confirmation, reloads tags, resets the
 * tickets model and shows a message.
 */
private fun goodDeleteScope(
    model: GoodsModel,
    good: Good,
    closeDialog: MutableState<Boolean>,
    ticketsModel: TicketsModel
): AndroidScope =
    model.deleteGood(good.id) {
        closeDialog.value = false
        ticketsModel.getTagList()
        ticketsModel.reset()
        messager?.invoke(UseMessageParams("商品已删除", 180.dp))
    }

/** 列表主体：拉取商品并渲染列表。 */
@Composable
fun GoodManageList() {
    // The page-level GoodsModel is the same instance the rows get, so the list and the rows see
    // the same flows.
    val model: GoodsModel = viewModel()
    // The list scroll state comes from the model and lasts as long as the model, while the grid
    // branch uses rememberLazyGridState and keeps its position only inside this composition.
    val listState = model.goodListState
    val goodList = model.goodList.collectAsState()
    // 宽屏（>= 600dp）用网格布局，每 360dp 一列，至少两列
    val configuration = LocalConfiguration.current
    val isWide = configuration.screenWidthDp >= 600
    // Worked values: 800dp gives 800/360 = 2 columns, and 1200dp gives 3. Below 720dp the division
    // gives 1, which coerceAtLeast lifts to 2.
    val columnCount = (configuration.screenWidthDp / 360).coerceAtLeast(2)
    // finish is passed to the success callback and to finally, so the refresh indicator is told to
    // finish whether the load succeeds or fails.
    val onRefresh: (() -> Unit) -> Unit = remember(model) {
        { finish -> model.getGoodList { finish() }.finally { finish() } }
    }
    SwipeRefreshBox(
        onRefresh = onRefresh,
        type = SwipeRefreshType.Rolling
    ) {
        // The layout is chosen from the current screen width on each composition, so rotating a
        // device across 600dp switches between grid and list.
        if (isWide) {
            val gridState = rememberLazyGridState()
            // Keys are good.id; Compose lazy layouts throw when two items share a key, so ids in
            // goodList must be unique.
            val content: LazyGridScope.() -> Unit = remember(goodList) {
                {
                    items(goodList.value, key = { it.id }) { good ->
                        GoodManageListItem(good)
                    }
                }
            }
            LazyVerticalGrid(
                columns = GridCells.Fixed(columnCount),
                state = gridState,
                modifier = Modifier.fillMaxWidth().fillMaxHeight(),
                contentPadding = PaddingValues(10.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                content = content
            )
        } else {
            // The narrow branch uses the same id keys as the grid, so rows keep their state when
            // items move.
            val content: LazyListScope.() -> Unit = remember(goodList) {
                {
                    itemsIndexed(goodList.value, key = { _, g -> g.id }) { _, good ->
                        GoodManageListItem(good)
                    }
                }
            }
            LazyColumn(
                modifier = Modifier.fillMaxWidth().fillMaxHeight(),
                state = listState,
                content = content
            )
        }
    }
}

// 商品管理页面
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GoodsPage(context: AppUIContext = AppUIContext(
    rememberNavController(),
    PaddingValues(),
)) {
    // The Android context is used for the storage permission check and for saving generated images
    // to the gallery.
    val ctx = LocalContext.current

    val blueToothVM = viewModel<BlueToothVM>()
    val goodsModel = viewModel<GoodsModel>()
    val discountVM = viewModel<DiscountVM>()
    val ticketsModel = viewModel<TicketsModel>()

    /**
     * 控制顶部app-bar显示的状态
     */
    val appBarType = rememberSaveable { mutableStateOf(0) }

    // Page-level form used by the add and combine-set buttons; it is separate from each row's edit
    // form.
    val (goodForm, goodFormVisible, closeGoodForm, handleGoodEdit) = goodFormModal()

    val (discountForm, discountFormVisible, resetDiscountForm, handleEditDiscount, discountFormType) = discountFormModal()

    val checkedList by goodsModel.checkedList.collectAsState()
    val showCheckboxes by goodsModel.showCheckboxes.collectAsState()

    // Set to true before the page form opens from either the add button or the combine-set button,
    // and passed to the page FormDialog as its mode flag.
    val isAddMode = remember { mutableStateOf(true) }
    // 显示商品条码对话框
    val showGoodQrDialog = remember { mutableStateOf(false) }
    val bottomActionMenuVisible = remember { mutableStateOf(false) }
    val scanSheetVisible = remember { mutableStateOf(false) }
    val showWifiSyncDialog = remember { mutableStateOf(false) }
    val showBluetoothSyncDialog = remember { mutableStateOf(false) }

    val wiFiSyncVM = viewModel<WiFiSyncVM>()
    val bluetoothSyncVM = viewModel<BluetoothSyncVM>()
    // Remembers the request while the permission dialog is open, so the result callback can still
    // build the same image.
    val pendingBarcodeCode = remember { mutableStateOf<Triple<String, String, Boolean>?>(null) } // code, uuid, isBarcode

    // 权限请求启动器
    val permissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
        onResult = { isGranted ->
            if (isGranted) {
                // On grant the pending image is built again and saved. The pending value is
                // cleared afterwards, and also on denial, so a later grant cannot save an old
                // request.
                pendingBarcodeCode.value?.let { (code, uuid, isBarcode) ->
                    val bitmap = if (isBarcode) {
                        code.generateInboundBarCodeBitmap(uuid)
                    } else {
                        code.generateInboundQrCodeBitmap(uuid)
                    }
                    if (bitmap != null) {
                        // File names are built as prefix, uuid and the current time in
                        // milliseconds, so repeated saves of one good get distinct names.
                        val prefix = if (isBarcode) "入库条码_" else "入库二维码_"
                        ctx.saveQrCodeToGallery(bitmap, "${prefix}${uuid}_${System.currentTimeMillis()}")
                    }
                    pendingBarcodeCode.value = null
                }
            } else {
                messager?.invoke(UseMessageParams(
                    msg = "需要存储权限才能保存图片"
                ))
                pendingBarcodeCode.value = null
            }
        }
    )

    // Saves straight away when the permission is not needed or already granted; otherwise the
    // request is parked in pendingBarcodeCode and the permission launcher resumes it.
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
                // Only this direct path reports a failed image; the permission-result path skips
                // saving without a message when the bitmap is null.
                messager?.invoke(UseMessageParams(
                    msg = if (isBarcode) "生成条码失败" else "生成二维码失败"
                ))
            }
        } else {
            pendingBarcodeCode.value = Triple(code, uuid, isBarcode)
            permissionLauncher.launch(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
    }

    // QR variant of onBarcodeAction, used by the save-inbound-QR sheet entry.
    val onInboundQrCode = { code: String, uuid: String ->
        onBarcodeAction(code, uuid, false)
    }

    // 获取当前提供的message服务
    messager = context.useMessage
    // The discount side gets its own messager that forwards to the same context.useMessage.
    setDiscountMessager { params -> context.useMessage(params) }

    // 扫码或选图得到的结果交给商品模型处理: a goods QR (a JSON list) is taken in, any other code is
    // an inbound code
    val handleScanResult: (String) -> Unit = { res ->
        if (res.trimStart().startsWith("[")) syncGoodsByQr(goodsModel, ticketsModel, res)
        else goodsModel.inboundByScanResult(res, ticketsModel)
    }

    // component1 takes the launch function out of the value that useQrScanner returns;
    // useQrSelector is used the same way below.
    val onScanHandler = useQrScanner(messager) { res -> handleScanResult(res) }.component1()
    val onSelectHandler = useQrSelector(messager) { res -> handleScanResult(res) }.component1()

    // Export and import of CSV share the page messager for their feedback.
    val (exportCsv, importCsv) = useCsv(messager)

    //打印商品二维码
    val printGoodQr = {
        val len = checkedList.size
        val selectedGood = (
            if (len != 1) checkedList.find { !it.setIds.isNullOrEmpty() }
            else checkedList.first()
        ) ?: checkedList.first()
        val text = getGoodQrTemplate(selectedGood)
        scope(Dispatchers.IO) {
            // Printing runs on Dispatchers.IO so the Bluetooth work stays off the main thread.
            // With exactly one good checked, that good is printed. Otherwise the first checked
            // good with non-empty setIds is used, or the first checked good when none is a set.
            com.example.comiexhibitionhelper.ui.pages.goods.printGoodQr(blueToothVM, text, context)
        }
    }
    // The returned handler is what the bottom sheet calls; the print lambda itself is not called
    // directly anywhere in this page.
    val handlePrintGQrByBt = requestPrinterPermissions(printGoodQr)

    //打印商品条码
    val printGoodBarCode = {
        val len = checkedList.size
        val selectedGood = (
            if (len != 1) checkedList.find { !it.setIds.isNullOrEmpty() }
            else checkedList.first()
        ) ?: checkedList.first()
        val text = getGoodBarCodeTemplate(selectedGood)
        scope(Dispatchers.IO) {
            com.example.comiexhibitionhelper.ui.pages.goods.printGoodBarCode(blueToothVM, text, context)
        }
    }
    val handlePrintGBarByBt = requestPrinterPermissions(printGoodBarCode)

    // Built without remember, so a new TooltipState is made on each recomposition; it is used only
    // by the add-good tooltip.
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
                        Row {
                            TooltipBox(
                                positionProvider = TooltipDefaults.rememberPlainTooltipPositionProvider(-70.dp),
                                tooltip = { PlainTooltip { Text("导出") } },
                                state = rememberTooltipState()
                            ) {
                                IconButton(onClick = { exportCsv() }) {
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
                                IconButton(onClick = {
                                    if (checkedList.isNotEmpty()) {
                                        // Opens the page form in add mode; because showCheckboxes
                                        // is on while goods are checked, the submit below passes
                                        // checkedList, so the new good is built from the checked
                                        // goods.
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
                        SyncDropdownMenu(
                            { showWifiSyncDialog.value = true },
                            { showBluetoothSyncDialog.value = true },
                            {
                                messager?.invoke(UseMessageParams(
                                    msg = "需要蓝牙权限才能使用蓝牙同步功能",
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
                                // Add-good opens the same page form as combine-set, with the same
                                // add mode; the two differ only in whether batch mode is on at
                                // submit time.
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
                            // Local to this row, so the menu's open state resets whenever batch
                            // mode is switched off and the row leaves the composition.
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
        GoodsPageContent(appBarType, context, discountVM, handleEditDiscount, innerPadding)
    }

    // Each choice hides the sheet first and then starts the scanner or the image picker, whose
    // results both go to handleScanResult.
    if (scanSheetVisible.value) {
        ModalBottomSheet(
            onDismissRequest = { scanSheetVisible.value = false }
        ) {
            Column(modifier = Modifier.padding(16.dp)) {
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
                TextButton(onClick = {
                    bottomActionMenuVisible.value = false
                    checkedList.firstOrNull()?.let { good -> good.uuid?.let { onInboundQrCode(good.name, it) } }
                }) { Text("保存入库二维码") }
                TextButton(onClick = {
                    bottomActionMenuVisible.value = false
                    checkedList.firstOrNull()?.let { good -> good.uuid?.let { onBarcodeAction(good.name, it, true) } }
                }) { Text("保存入库条码") }
                TextButton(onClick = {
                    bottomActionMenuVisible.value = false
                    showGoodQrDialog.value = true
                }) { Text("查看商品二维码") }
                TextButton(onClick = {
                    bottomActionMenuVisible.value = false
                    importCsv()
                }) { Text("导入") }
            }
        }
    }

    if (showGoodQrDialog.value) {
        // Each checked good is mapped to a SyncGood with tag names, or an empty list when tags is
        // null, and the list is sorted by id so the QR content follows id order.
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
        // Work runs in a scope coroutine, so findAllTickets and the model call finish before the
        // form is reset and hidden.
        scope {
            val list = ticketsModel.findAllTickets()
            goodsModel.addOrEditGoodByModal(
                goodForm = goodForm,
                checkedGoods = if (showCheckboxes) checkedList else emptyList(),
                ticketList = list,
                onSuccess = { ticketsModel.getTagList() }
            )
            // Reset comes before hiding, so the next opening starts from an empty form.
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
        // The editing id decides between update and add; the form is reset and closed only once
        // it passes the checks and is saved.
        discountVM.submitDiscountForm(discountForm, discountFormType, resetDiscountForm, discountFormVisible)
    }

    // Both sync dialogs send the checked goods in batch mode and the whole good list otherwise;
    // the flows are collected only while the dialog is shown.
    if (showWifiSyncDialog.value) {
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

    // Same good selection as the Wi-Fi dialog, handed to the Bluetooth sync view model instead.
    if (showBluetoothSyncDialog.value) {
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

/**
 * Lays out the tab row and the active tab's list between two white strips that cover the
 * scaffold's top padding and the outer bottom padding.
 */
@Composable
fun GoodsPageContent(
    selectedTab: MutableState<Int>,
    context: AppUIContext, discountVM: DiscountVM,
    navigateToDetail:(Discount)->Unit,
    innerPadding: PaddingValues
) {
    // Order is top strip, tabs, weighted content, bottom strip; the weight(1f) row takes all
    // height the strips and tabs leave.
    Column(Modifier){
        // White strip covering the top inset
        Row(
            modifier = Modifier.height(innerPadding.calculateTopPadding()).background(Color.White).fillMaxWidth()
        ){
        }
        // The tab index is the same state as appBarType in GoodsPage, so choosing a tab also
        // changes which top-bar actions are shown.
        PrimaryTabRow(
            selectedTabIndex = selectedTab.value,
            containerColor = smartTheme(MaterialTheme.colorScheme.surfaceContainerHigh, Color.White)
        ) {
            Tab(
                modifier = Modifier.height(40.dp),
                selected =  selectedTab.value == 0, onClick = { selectedTab.value = 0 }
            ) {
                Text("商品")
            }
            Tab(
                modifier = Modifier.height(40.dp),
                selected =  selectedTab.value == 1, onClick = { selectedTab.value = 1 }
            ) {
                Text("折扣")
            }
        }
        Row(
            modifier = Modifier.weight(1f).padding(horizontal = 10.dp, vertical = 0.dp)
        ) {
            // Crossfade animates between the two lists; any index other than 0 shows the discount
            // list.
            Crossfade(targetState = selectedTab.value, label = "goodsPageCrossfade") { tabIndex ->
                if (tabIndex == 0) {
                    GoodManageList()
                } else {
                    DiscountManageList(discountVM, navigateToDetail)
                }
            }

        }
        // White strip covering the bottom inset
        Row(
            modifier = Modifier.height(context.outerPadding.calculateBottomPadding()).background(Color.White).fillMaxWidth()
        ){

        }

    }

}

// Bottom sheet with the two "add good" actions; each closes the sheet after running.
@Composable
private fun ColumnScope.GoodsSheetTop(
    onFirst:() -> Unit,
    onSecond:() -> Unit,
    sheetVisible : MutableState<Boolean>
){
    HorizontalDivider()
    ListItem(
        headlineContent = { Text("新增物品 - 次要") },
        modifier = Modifier
            .clickable(onClick = {
                onFirst()
                sheetVisible.value = false
            }),
        leadingContent = {
            Icon(Icons.Default.Description, null)
        }
    )
    HorizontalDivider()
    ListItem(
        headlineContent = { Text("新增物品 - 主要") },
        modifier = Modifier
            .clickable(onClick = {
                onSecond()
                sheetVisible.value = false
            }),
        leadingContent = {
            Icon(Icons.Default.FastForward, null)
        }
    )
    HorizontalDivider()
}

// Bottom sheet with the good actions; the set-related entries only show when
// exactly one good is present or exactly one good belongs to a set.
@Composable
private fun ColumnScope.GoodsSheetBottom(
    onFirst:() -> Unit,
    onSecond:() -> Unit,
    goods:State<SnapshotStateList<Good>>,
    onSelectGood:(String, String) -> Unit,
    onPick:(Good, String, Int) -> Unit,
    onThird:() -> Unit,
    sheetVisible: MutableState<Boolean>,
    showDialog: MutableState<Boolean>
){
    // Example: checked goods A with no set and B with setIds "2" give size 2 with one set member,
    // so the set entries show; two set members hide them.
    if(goods.value.size == 1 || goods.value.filter { !it.setIds.isNullOrEmpty() }.size == 1){
        HorizontalDivider()
        ListItem(
            headlineContent = { Text("分配物品给内部Set - 次要") },
            modifier = Modifier.clickable {
                onFirst(); sheetVisible.value = false
            },
            leadingContent = {
                Icon(Icons.Default.Autorenew, null)
            }
        )
        HorizontalDivider()
        ListItem(
            headlineContent = { Text("分配物品给内部Set - 主要") },
            modifier = Modifier.clickable {
                onSecond(); sheetVisible.value = false
            },
            leadingContent = {
                Icon(Icons.Default.Loop, null)
            }
        )
        HorizontalDivider()
        ListItem(
            headlineContent = { Text("选择GOOD为ListingSet的内部物品") },
            modifier = Modifier.clickable {
                // The only good, or otherwise the first one that belongs to a set
                val good =
                    if (goods.value.size == 1) goods.value.first() else goods.value.firstOrNull { !it.setIds.isNullOrEmpty() }
                // Uses the uuid when present, else the id as text, e.g. id 7 becomes "7". With no
                // good found, good?.id is null and toString gives the string "null".
                val goodUuid = good?.uuid ?: good?.id.toString()
                val goodName = good?.name ?: ""
                onSelectGood(goodUuid, goodName)
                sheetVisible.value = false
            },
            leadingContent = {
                Icon(Icons.Default.FastForward, null)
            }
        )
        HorizontalDivider()
        ListItem(
            headlineContent = { Text("分配物品给内部Set") },
            modifier = Modifier.clickable {
                val good =
                    goods.value.firstOrNull { it.setIds.isNullOrEmpty() } ?: goods.value.firstOrNull()
                if (good != null) onPick(
                    good,
                    good.name ?: "?",
                    1
                ) else Log.d("GoodsPage", "无可挑选物品")
                sheetVisible.value = false
            },
            leadingContent = {
                Icon(Icons.Default.FastForward, null)
            }
        )
    }
    // These entries show for any selection, including when the set entries are hidden.
    HorizontalDivider()
    ListItem(
        headlineContent = { Text("选中物品上架") },
        modifier = Modifier.clickable {
            // Only opens the dialog; what it publishes is decided by whatever observes showDialog.
            showDialog.value = true
            sheetVisible.value = false
        },
        leadingContent = {
            Icon(Icons.Default.Loop, null)
        }
    )
    HorizontalDivider()
    ListItem(
        headlineContent = { Text("分配物品给内部Set - 替换库存") },
        modifier = Modifier.clickable {
            onThird()
            sheetVisible.value = false
        },
        leadingContent = {
            Icon(Icons.Default.AutoStories, null)
        }
    )
    HorizontalDivider()
}

/**
 * Each helper returns the state's value at the moment it is called, not when the state was handed
 * over, so callbacks see the latest selection.
 */
private fun readGoodList(state: State<List<Good>>) = state.value
private fun readAllGoods(state: State<List<Good>>) = state.value
private fun readFilteredGoods(state: State<List<Good>>) = state.value
private fun readPickedGoods(state: State<SnapshotStateList<Good>>) = state.value
private fun readCheckedGoods(state: State<SnapshotStateList<Good>>) = state.value
private fun readSelectedGoods(state: State<SnapshotStateList<Good>>) = state.value
private fun readFlag(state: State<Boolean>) = state.value
private fun readItemFlag(state: State<Boolean>) = state.value

/**
 * Picks the only selected good, or else the first one with non-empty setIds. The id passed on is
 * its uuid, or else its id as text, and true is always passed as the third argument before the
 * dialog closes.
 */
private fun handleGoodPicked(
    onPicked: (String, String, Boolean) -> Unit,
    dialogOpen: MutableState<Boolean>,
    goods: State<SnapshotStateList<Good>>,
) {
    val picked = readSelectedGoods(goods)
    // With several goods selected, the first one that belongs to a set is used
    val selected =
        if (picked.size == 1) {
            picked.first()
        } else {
            picked.firstOrNull { !it.setIds.isNullOrEmpty() }
        }
    val id = selected?.uuid ?: selected?.id.toString()
    val name = selected?.name ?: ""
    onPicked(id, name, true)
    dialogOpen.value = false
}
/**
 * Adds a good from the form with the same zero fallbacks for price and stock. In batch mode the
 * sixth field carries the selected ids joined by commas, e.g. ids 3, 5 and 9 become "3,5,9";
 * outside batch mode it is null.
 */
private fun submitGoodForm(
    model: GoodsModel,
    form: GoodForm,
    checkboxesOn: State<Boolean>,
    selectedGoods: State<SnapshotStateList<Good>>,
    onDone: () -> Unit,
    dialogOpen: MutableState<Boolean>,
    ticketsModel: TicketsModel,
) = model.addGood(GoodDto(
    form.name.value,
    form.price.value.text.toDoubleOrNull() ?: 0.0,
    form.stock.value.text.toIntOrNull() ?: 0,
    form.remark.value,
    form.tags.map { it.name },
    if (readFlag(checkboxesOn))
        {readSelectedGoods(selectedGoods).joinToString(",") { it.id.toString() }}
        else null,
)){
    // On success the form is reset and closed, and the good list, tags and tickets are refreshed.
    // The flag is read again here, so batch mode is switched off only if it is still on when the
    // save finishes.
    onDone()
    dialogOpen.value = false
    if (readFlag(checkboxesOn)) model.triggerCheckboxes()
    model.getGoodList()
    ticketsModel.getTagList()
    ticketsModel.reset()
    messager?.invoke(UseMessageParams("商品已添加", 180.dp))
}
/**
 * The discount form's save: checks it (messages through the page's messager), then updates the
 * discount being edited ([discountId]) or adds one; the form is reset and closed once it is saved.
 */
internal fun DiscountVM.submitDiscountForm(
    form: DiscountFormState,
    discountId: MutableState<Int?>,
    onDone: () -> Unit,
    dialogOpen: MutableState<Boolean>,
) {
    // The DTO is built before validation, so a failed check returns without sending it.
    val dto = form.toDiscountDto()
    if (form.name.value.isBlank()) {
        messager?.invoke(UseMessageParams("请输入优惠名称", 180.dp))
        return
    }
    // A missing or unparsable amount counts as 0.0 and is rejected: "" and "abc" fail, while "100"
    // passes.
    if ((form.conditionPrice.value.toDoubleOrNull() ?: 0.0) <= 0.0) {
        messager?.invoke(UseMessageParams("请输入有效的满足金额", 180.dp))
        return
    }
    when (form.type.value) {
        // Type 1 gives away a good; every other type reduces the price
        1 -> {
            // Type 1 needs a chosen good and a quantity above zero, e.g. "0" or "x" is rejected
            // and "2" passes.
            if (form.selectedGood.value == null) {
                messager?.invoke(UseMessageParams("请选择赠送商品", 180.dp))
                return
            }
            if ((form.goodNum.value.toIntOrNull() ?: 0) <= 0) {
                messager?.invoke(UseMessageParams("请输入有效的赠送数量", 180.dp))
                return
            }
        }
        else -> {
            // Other types need a reduction above zero, checked the same way as the condition
            // amount.
            if ((form.reductionPrice.value.toDoubleOrNull() ?: 0.0) <= 0.0) {
                messager?.invoke(UseMessageParams("请输入有效的减免金额", 180.dp))
                return
            }
        }
    }
    // A non-null id means an existing discount is updated; null means a new one is added. The form
    // is reset and closed only in the success callbacks.
    if (discountId.value != null) {
        updateDiscount(discountId.value!!, dto) {
            onDone()
            dialogOpen.value = false
            messager?.invoke(UseMessageParams("优惠已更新", 180.dp))
        }
    } else {
        addDiscount(dto) {
            onDone()
            dialogOpen.value = false
            messager?.invoke(UseMessageParams("优惠已添加", 180.dp))
        }
    }
}
