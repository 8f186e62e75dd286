/*
 * Shows the stored ticket snapshots as a list that the user can refresh, filter and scan into,
 * with every composable reading one SnapshotVM obtained through viewModel(). SnapshotList collects
 * the view model's list, orders and filters it, and draws one SnapshotListItem per snapshot, as a
 * grid on wide screens or a single column on narrow ones. SnapshotPage wraps that list in a
 * drawer, a top bar and a bottom sheet that start a QR scan or an image pick. Both paths feed the
 * decoded text into one handler, which parses it and then creates a snapshot, reports an error, or
 * opens a confirm dialog that updates or overwrites an existing one. The snackbar function is
 * stored in a file-level variable that SnapshotPage sets, so messages can only appear once that
 * page has been composed.
 */
package com.example.comiexhibitionhelper.ui.pages.snapshot

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ReceiptLong
import androidx.compose.material.icons.filled.MarkAsUnread
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.outlined.QrCodeScanner
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Photo
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberDrawerState
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import androidx.navigation.compose.rememberNavController
import com.example.comiexhibitionhelper.data.model.AppUIContext
import com.example.comiexhibitionhelper.data.model.QrcodeType
import com.example.comiexhibitionhelper.data.model.SnapshotState
import com.example.comiexhibitionhelper.data.model.SnapshotVM
import com.example.comiexhibitionhelper.data.model.TicketSnapshot
import com.example.comiexhibitionhelper.data.static_.Routes
import com.example.comiexhibitionhelper.service.formatDate
import com.example.comiexhibitionhelper.service.smartTheme
import com.example.comiexhibitionhelper.ui.components.QrDialog
import com.example.comiexhibitionhelper.ui.components.RoundIcon
import com.example.comiexhibitionhelper.ui.components.RoundIconButton
import com.example.comiexhibitionhelper.ui.components.SnackbarType
import com.example.comiexhibitionhelper.ui.components.SnapshotStateChip
import com.example.comiexhibitionhelper.ui.components.SwipeRefreshBox
import com.example.comiexhibitionhelper.ui.components.SwipeRefreshType
import com.example.comiexhibitionhelper.ui.components.UseMessageParams
import com.example.comiexhibitionhelper.ui.components.useQrScanner
import com.example.comiexhibitionhelper.ui.components.useQrSelector
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.math.max

/**
 * Set from context.useMessage on every composition of SnapshotPage and read by the scan handler;
 * while it is still null, each messager?.invoke call does nothing and no snackbar appears.
 */
private var messager: ((UseMessageParams) -> Job)? = null

// 快照列表项，用于快照列表的每一项
@Composable
fun SnapshotListItem(
    snapshot: TicketSnapshot,
    nav: () -> Unit,
) {
    // viewModel() returns the instance held by the nearest ViewModelStoreOwner, so under the same
    // owner this card, the list and the page all share one SnapshotVM and its selection.
    val vm = viewModel<SnapshotVM>()
    // Collected as state, so every card recomposes when the selection changes; only the card whose
    // id equals the selected id draws its icon in the primary colour.
    val selectedSnapshot by vm.selectedSnapshot.collectAsState()
    // qrcode
    var showQr by remember { mutableStateOf(false) }
    // Card background comes from smartTheme, which chooses between the theme surface colour and
    // white.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(4.dp),
        color = smartTheme(MaterialTheme.colorScheme.surface, Color.White),
        shadowElevation = 3.dp
    ) {
        Column(
            modifier = Modifier.padding(start = 6.dp, top = 6.dp, end = 0.dp, bottom = 6.dp)
        ) {
            // SpaceBetween pushes the id and date block to the left edge and the chip and open
            // button to the right edge.
            Row(
                modifier = Modifier.fillMaxWidth().fillMaxHeight(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column() {
                    Row(
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top
                    ) {
                        // icon: 快照ID
                        RoundIcon(Icons.Default.MarkAsUnread,
                            color = if (selectedSnapshot?.id == snapshot.id) MaterialTheme.colorScheme.primary else Color.Gray,
                            size = 18.dp,
                            padding = 4.dp
                        )
                        // Label and id share the 5.em size so they read as one line.
                        Text(text = "ID:", modifier = Modifier.padding(start = 4.dp), fontSize = 5.em)
                        Text(
                            text = snapshot.id,
                            modifier = Modifier.padding(start = 4.dp),
                            fontSize = 5.em
                        )
                    }
                    // The string template turns whatever formatDate returns into the text shown
                    // under the id.
                    Text("${formatDate(snapshot.createTime)}")
                }
                // The end padding makes up for the Column's zero end padding, so the buttons do
                // not touch the card edge.
                Row(
                    modifier = Modifier.padding(end = 6.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Qrcode
                    SnapshotStateChip(
                        modifier = Modifier.padding(end = 4.dp).scale(0.8f),
                        snapshot = snapshot,
                        onClick = { showQr = true }
                    )
                    // icon: 跳转到快照
                    RoundIconButton(Icons.AutoMirrored.Filled.ReceiptLong) {
                        // The snapshot is stored on the shared view model before nav() runs, so
                        // the selection is already in place when the destination opens.
                        vm.setCurrentSnapshot(snapshot)
                        nav()
                    }
                }
            }
        }
    }
    // Each goods entry becomes a two-string pair of name and number, e.g. a line with name "Badge"
    // and number 3 becomes ["Badge", "3"]; the dialog is always built with the State QR type.
    if (showQr) QrDialog(
        id = snapshot.id,
        date = snapshot.createTime,
        ticketGoods = snapshot.list.map { arrayOf(it.name, it.number.toString()) },
        state = snapshot.state,
        type = QrcodeType.State.value,
        false,
        onDismissRequest = { showQr = false }
    )
}

/**
 * Builds the visible list: reads the snapshots from the view model, sorts them newest first,
 * filters them, orders them by state, then picks a grid or a column from the screen width.
 */
@Composable
fun SnapshotList(controller: NavHostController = rememberNavController()) {
    val vm = viewModel<SnapshotVM>()
    // This scroll state belongs to the view model, so the phone layout keeps its position for as
    // long as the view model lives, unlike the grid's state.
    val snapshotListState = vm.snapshotListState
    val snapshotList = vm.snapshotList.collectAsState()
    val configuration = LocalConfiguration.current
    // Widths under 600dp count as a phone and get the single column with dividers.
    val isMobile = configuration.screenWidthDp < 600
    // Integer division gives one column per 360dp, with a floor of 2: 700dp gives 1, raised to 2;
    // 1080dp gives 3; 1440dp gives 4.
    val columns = max(2, configuration.screenWidthDp / 360)
    // Remembered per view model so SwipeRefreshBox gets a stable lambda; unload is passed to
    // getSnapshotList as its callback and is also attached through finally on the returned value,
    // so the refresh indicator is released on either path.
    val refresh: (unload: () -> Unit) -> Unit = remember(vm) {
        { unload ->
            vm.getSnapshotList { unload() }.finally { unload() }
        }
    }
    // 生成筛选状态
    val snapshotFilter = useSnapshotFilter()

    SwipeRefreshBox(
        onRefresh = refresh,
        type = SwipeRefreshType.Rolling
    ) {
        // Sorting by time happens before the state sort; because sortedWith is stable, items with
        // the same state keep this newest-first order.
        val filteredSnapshotList = snapshotList.value.sortedByDescending { it.createTime }
            .filter(snapshotFilter)
        // Orders by state: equal states compare as 0, New comes before any other state, Pending
        // comes before Finished, and every other pair returns 1. Example: [Finished at t3, New at
        // t1, Pending at t2] becomes [New t1, Pending t2, Finished t3]. The comparator captures
        // nothing, so it is built once, but the sort in let runs again on every recomposition.
        val sortedList = remember {
            Comparator<TicketSnapshot> { snapshot1, snapshot2 ->
                when {
                    snapshot1.state == snapshot2.state -> 0
                    snapshot1.state == SnapshotState.New.value && snapshot2.state != SnapshotState.New.value -> {
                        return@Comparator -1
                    }

                    snapshot1.state == SnapshotState.Pending.value && snapshot2.state == SnapshotState.Finished.value -> {
                        return@Comparator -1
                    }

                    else -> 1
                }
            }
        }.let { filteredSnapshotList.sortedWith(it) }

        // 宽屏使用网格布局
        if (!isMobile) LazyVerticalGrid(
            columns = GridCells.Fixed(columns),
            modifier = Modifier.fillMaxHeight().fillMaxWidth(),
            state = rememberLazyGridState(),
            contentPadding = PaddingValues(10.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Keys are snapshot ids, so item state such as an open QR dialog stays with its
            // snapshot across reorders; lazy layouts require these keys to be unique.
            items(
                count = sortedList.size,
                key = { sortedList[it].id },
            ) { index ->
                val snapshot = sortedList[index]
                // 快照项
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Every card goes to the same detail route; which snapshot it shows depends on
                    // the selection stored just before navigating.
                    SnapshotListItem(
                        snapshot = snapshot,
                        nav = { controller.navigate(Routes.SnapshotDetail.value) }
                    )
                }
            }
        } else LazyColumn(
            modifier = Modifier
                .fillMaxHeight()
                .fillMaxWidth(),
            state = snapshotListState
        ) {
            // Same id keys as the grid; itemsIndexed also supplies the index used to decide where
            // dividers go.
            itemsIndexed(
                items = sortedList,
                key = { _, item -> item.id }) { index, snapshot ->
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // No divider follows the last item, so with one snapshot none is drawn.
                    SnapshotListItem(
                        snapshot = snapshot,
                        nav = { controller.navigate(Routes.SnapshotDetail.value) }
                    )
                    // 分割线
                    if (index < sortedList.size - 1) HorizontalDivider(
                        modifier = Modifier
                            .width(320.dp)
                            .padding(top = 0.dp),
                        thickness = 1.dp,
                        color = Color(0xFFD6E4E4)
                    )
                }
            }
        }
    }
}

// 快照页面
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SnapshotPage(
    context: AppUIContext = AppUIContext(
        controller = rememberNavController(),
        outerPadding = PaddingValues(top = 0.dp, bottom = 0.dp)
    )
) {
    // Reassigned on every recomposition, so the file-level variable always holds the current
    // context's message function.
    messager = context.useMessage
    val vm = viewModel<SnapshotVM>()
    val snapshotList = vm.snapshotList.collectAsState()
    // True while the confirm dialog for an already-known id is showing.
    var showSnapshotDuplicate by remember { mutableStateOf(false) }
    // 中间变量，自动填充时保存Snapshot，并显示弹出框
    val snapshotScanned: MutableState<TicketSnapshot?> = remember { mutableStateOf(null) }
    // 扫码得到的二维码类型，由convertData写入
    val scannedType: MutableState<String?> = remember { mutableStateOf(null) }
    // 底部栏
    var showBottomSheet by remember { mutableStateOf(false) }
    // Drawer
    val drawerState = rememberDrawerState(initialValue = DrawerValue.Closed)
    // Opening and closing the drawer are suspend calls, so they run in this scope, which is tied
    // to the page's composition.
    val scope = rememberCoroutineScope()
    // 处理扫码结果
    val handleScan = remember(vm, snapshotList) {
        { text: String ->
            fun showError(text: String) {
                // Errors appear as a 300dp error snackbar, and only if messager has been set.
                messager?.invoke(
                    UseMessageParams(
                        msg = text,
                        width = 300.dp,
                        type = SnackbarType.Error
                    )
                )
            }

            // convertData also writes the scanned code's type into scannedType. It must run before
            // scannedType is read here and in the overwrite dialog.
            val snapshot = vm.convertData(str = text, type = scannedType)
            // The id is checked against the list loaded right now. If parsing failed, snapshot?.id
            // is null, and no loaded id, which is a String, equals null, so control moves on to
            // the later branches.
            if (snapshotList.value.any { it.id == snapshot?.id }) {
                // 如果id重复，显示覆盖弹窗
                snapshotScanned.value = snapshot
                // The parsed snapshot is parked in snapshotScanned so the dialog's confirm button
                // can either update its state or overwrite the stored copy, depending on
                // scannedType.
                showSnapshotDuplicate = true
            } else if (scannedType.value == QrcodeType.State.value) {
                // This test comes before the null check, so a State-type code for an unknown id
                // reports this message instead of the parse-error message.
                showError("没有此快照，无法更新状态")
            } else {
                // 如果id不重复，执行创建logic
                if (snapshot != null) vm.createSnapshot(
                    snapshot,
                    error = { showError("发生错误，请检查ID是否重复") },
                    success = {
                        vm.getSnapshotList()
                        messager?.invoke(UseMessageParams("已同步快照", 180.dp))
                    })
                else showError("发生错误，数据解析失败")
            }
        }
    }
    // Destructuring takes the first component of each hook's result, the function that starts the
    // scan or the image pick; both route their decoded text into the same handleScan.
    val (scanQr) = useQrScanner(onShowMessage = messager, onResult = { handleScan.invoke(it) })
    val (selectQr) = useQrSelector(messager) { handleScan.invoke(it) }

    // Active only while the drawer is open, so Back closes the drawer first instead of leaving the
    // page.
    BackHandler(enabled = drawerState.isOpen) { scope.launch { drawerState.close() } }

    // Swipe gestures work only while the drawer is open, so it can be swiped shut but opens only
    // from the menu button.
    ModalNavigationDrawer(drawerContent = {
        ModalDrawerSheet {
            Text("智能检票,右滑进入快照列表")
            HorizontalDivider()
            Text("功能:")
            SnapshotFilter()
        }
    }, modifier = Modifier.fillMaxHeight(),
        drawerState = drawerState,
        gesturesEnabled = drawerState.isOpen,
        content = {
            Scaffold(
                topBar = {
                    TopAppBar(
                        title = {
                            Text(
                                text = "快照列表",
                                modifier = Modifier.fillMaxWidth(),
                                textAlign = TextAlign.Center
                            )
                        }, modifier = Modifier.shadow(6.dp), actions = {
                            // 侧边抽屉
                            TooltipBox(
                                positionProvider = TooltipDefaults.rememberPlainTooltipPositionProvider((-70).dp),
                                tooltip = { PlainTooltip { Text("打开侧边栏") } },
                                state = rememberTooltipState(),
                            ) {
                                // Opens the drawer that holds the filter controls.
                                IconButton(onClick = {
                                    scope.launch { drawerState.open() }
                                }) {
                                    Icon(Icons.Default.Menu, null)
                                }
                            }
                            // 扫码
                            TooltipBox(
                                positionProvider = TooltipDefaults.rememberPlainTooltipPositionProvider((-70).dp),
                                tooltip = { PlainTooltip { Text("扫码") } },
                                state = rememberTooltipState(),
                            ) {
                                // The scan choices live in the bottom sheet rather than starting a
                                // scan directly.
                                IconButton(onClick = { showBottomSheet = true }) {
                                    Icon(Icons.Outlined.QrCodeScanner, null)
                                }
                            }
                        })
                }) { p ->
                Column {
                    // An empty white bar as tall as the Scaffold's top padding keeps the list from
                    // sliding under the top app bar.
                    Row(
                        modifier = Modifier
                            .height(p.calculateTopPadding())
                            .background(Color.White)
                            .fillMaxWidth(),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top,
                    ) { }
                    // weight(1f) gives the list all the height left between the two white spacer
                    // rows.
                    Row(
                        modifier = Modifier
                            .weight(1f)
                            .padding(top = 0.dp, bottom = 0.dp, start = 10.dp, end = 10.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top
                    ) {
                        // 列表
                        SnapshotList(context.controller)
                    }
                    // 外部边框
                    Row(
                        modifier = Modifier
                            .height(context.outerPadding.calculateBottomPadding())
                            .background(Color.White)
                            .fillMaxWidth(),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top,
                    ) { }
                }
            }
        }
    )

    // 扫码 bottomsheet
    if (showBottomSheet) ModalBottomSheet(
        onDismissRequest = { showBottomSheet = false },
    ) {
        HorizontalDivider()
        ListItem(
            leadingContent = { Icon(Icons.Rounded.Add, null) },
            modifier = Modifier.clickable {
                // The scanner is started first, then the sheet is hidden; its result arrives later
                // through handleScan.
                scanQr()
                showBottomSheet = false
            },
            headlineContent = { Text("扫描二维码") },
        )
        HorizontalDivider()
        ListItem(
            leadingContent = { Icon(Icons.Rounded.Photo, null) },
            modifier = Modifier.clickable {
                // Picking an image follows the same path as scanning, ending in handleScan with
                // the decoded text.
                selectQr()
                showBottomSheet = false
            },
            headlineContent = { Text("选择图片") },
        )
        HorizontalDivider()
    }

    // 确认覆盖
    if (showSnapshotDuplicate) AlertDialog(onDismissRequest = {
        showSnapshotDuplicate = false
    }, confirmButton = {
        Button(
            onClick = {
                // 调用vm
                if (scannedType.value == QrcodeType.State.value) {
                    // 更新状态
                    vm.updateSnapshotState(
                        id = snapshotScanned.value!!.id,
                        state = snapshotScanned.value!!.state,
                        success = {
                            vm.getSnapshotList()
                            showSnapshotDuplicate = false
                        }
                    )
                } else {
                    // 覆盖快照
                    vm.overrideSnapshot(
                        snapshot = snapshotScanned.value!!,
                        success = {
                            vm.getSnapshotList()
                            showSnapshotDuplicate = false
                        }
                    )
                }
                vm.setCurrentSnapshot(snapshotList.value.firstOrNull { it.id == snapshotScanned.value!!.id }!!)
            },
            shape = RoundedCornerShape(4.dp)
        ) { Text("确定") }
    }, dismissButton = {
        Button(onClick = {
            showSnapshotDuplicate = false
        }, shape = RoundedCornerShape(4.dp)) { Text("取消覆盖") }
    }, title = { Text(if (scannedType.value == QrcodeType.State.value) "状态变化" else "ID重复") }, text = {
        Text(
            if (scannedType.value == QrcodeType.State.value) "是否更新单据状态?" else "是否覆盖旧的快照?"
        )
    }, shape = RoundedCornerShape(6.dp), containerColor = smartTheme(MaterialTheme.colorScheme.surface, Color.White)
    )
}
