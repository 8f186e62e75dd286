/*
 * Shows the ticket records in two tabs, a ticket list and a statistics view, with a drawer for
 * filters and a top bar whose actions change with the selected tab. StatisticsPage builds the
 * drawer, top bar, tab row and Bluetooth sync dialog, and reassigns the top-level messager on
 * every composition so that dialogs elsewhere in the file can show snackbars. TicketList reads
 * tickets from the Statistics view model, sorts and filters them, and lays them out as a grid or a
 * single column. Each TicketListItem owns its own dialog flags and passes them to
 * TicketListItemContent, which opens the QR, delete and remark dialogs. A sync badge from
 * GlobalStore is mirrored into local state; when it turns true the list is reloaded and the badge
 * is cleared. The CSV export writes the view model's current ticket list to a file the user picks.
 */
package com.example.comiexhibitionhelper.ui.pages.statistics

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.Crossfade
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Assignment
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DrawerState
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.ProgressIndicatorDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberDrawerState
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.rememberNavController
import com.drake.net.scope.AndroidScope
import com.example.comiexhibitionhelper.R
import com.example.comiexhibitionhelper.data.model.AppUIContext
import com.example.comiexhibitionhelper.data.model.BluetoothSyncVM
import com.example.comiexhibitionhelper.data.model.GlobalStore
import com.example.comiexhibitionhelper.data.model.GoodsModel
import com.example.comiexhibitionhelper.data.model.Statistics
import com.example.comiexhibitionhelper.data.model.StatisticsDetail
import com.example.comiexhibitionhelper.data.model.StatisticsEventHooks
import com.example.comiexhibitionhelper.data.model.Ticket
import com.example.comiexhibitionhelper.data.static_.Routes
import com.example.comiexhibitionhelper.data.static_.StaticColors
import com.example.comiexhibitionhelper.service.EventHook
import com.example.comiexhibitionhelper.service.formatDate
import com.example.comiexhibitionhelper.service.increaseOrDescending
import com.example.comiexhibitionhelper.service.priceFormat
import com.example.comiexhibitionhelper.service.smartTheme
import com.example.comiexhibitionhelper.service.watch
import com.example.comiexhibitionhelper.ui.components.LazyColumnSpacers
import com.example.comiexhibitionhelper.ui.components.QrDialog
import com.example.comiexhibitionhelper.ui.components.RoundIcon
import com.example.comiexhibitionhelper.ui.components.RoundIconButton
import com.example.comiexhibitionhelper.ui.components.SnackbarType
import com.example.comiexhibitionhelper.ui.components.SwipeRefreshBox
import com.example.comiexhibitionhelper.ui.components.SwipeRefreshType
import com.example.comiexhibitionhelper.ui.components.UseMessageParams
import com.example.comiexhibitionhelper.ui.components.useAndroidScope
import compose.icons.FontAwesomeIcons
import compose.icons.fontawesomeicons.Solid
import compose.icons.fontawesomeicons.solid.Calculator
import compose.icons.fontawesomeicons.solid.Coins
import compose.icons.fontawesomeicons.solid.Fingerprint
import java.time.LocalDate
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Message callback shared by the page's dialogs; reassigned on every composition of
 * StatisticsPage, so messages go through the most recently composed page. When null, the
 * messages are skipped.
 */
var messager: ((UseMessageParams) -> Job)? = null

// Body of a ticket list row: the ticket details, the price and count figures,
// the discount notes, the action buttons and the dialogs that the row can open.
@Composable
private fun TicketListItemContent(
    showQrDialog: MutableState<Boolean>,
    ticket: Ticket,
    showDeleteDialog: MutableState<Boolean>,
    statistics: Statistics,
    model: GoodsModel,
    showRemarkDialog: MutableState<Boolean>,
    remarkDialogType: MutableState<RemarkDialogType>,
    hook: EventHook,
) {
    // The outer row holds the ticket details on the left and the action buttons on the right, and
    // SpaceBetween pushes the two groups to opposite edges.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Row (
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            Column(
                modifier = Modifier.padding(start = 6.dp, top = 6.dp, bottom = 6.dp)
            ) {
                // Capping the details at 70% of the row width leaves room on the right for the two
                // action buttons.
                Row(
                    modifier = Modifier
                        .fillMaxWidth(0.7f),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    Column {
                        Row(
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Tapping the fingerprint icon only raises showQrDialog; the QR dialog
                            // at the end of this function reads that flag.
                            RoundIcon(
                                FontAwesomeIcons.Solid.Fingerprint,
                                modifier = Modifier.clickable{showQrDialog.value = true},
                                color = MaterialTheme.colorScheme.primary,
                                size = 18.dp,
                            )
                            // The label and the id both switch to the highlight colour when the
                            // remark is non-blank, so tickets with a remark stand out in the list.
                            // A null, empty or whitespace-only remark gives Color.Unspecified,
                            // which keeps the default text colour.
                            Text(
                                text = "单据ID:",
                                fontSize = 5.em,
                                modifier = Modifier.padding(start = 4.dp),
                                color = if(!ticket.remark.isNullOrBlank()){
                                    StaticColors.Highlight.value
                                } else{
                                    Color.Unspecified
                                }
                            )
                            Text(
                                text = ticket.id.toString(),
                                fontSize = 5.em,
                                modifier = Modifier.padding(start = 4.dp),
                                color = if(!ticket.remark.isNullOrBlank()){
                                    StaticColors.Highlight.value
                                } else{
                                    Color.Unspecified
                                }
                            )
                        }
                        Text(
                            text = formatDate(ticket.createTime),
                        )
                        Row(
                            modifier = Modifier.fillMaxWidth(1f),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // The amount group takes half of the row's width; the count group that
                            // follows fills whatever width is left.
                            Row(
                                modifier = Modifier.fillMaxWidth(0.5f),
                                horizontalArrangement = Arrangement.Start,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                RoundIcon(
                                    FontAwesomeIcons.Solid.Coins,
                                    color = Color(228, 98, 7)
                                )
                                Text(
                                    text = "金额:",
                                    fontSize = 4.em,
                                    modifier = Modifier.padding(start = 4.dp),
                                )
                                Text(
                                    text = priceFormat(ticket.total),
                                    fontSize = 4.em,
                                    modifier = Modifier.padding(start = 4.dp),
                                )
                            }
                            Row(
                                modifier = Modifier.fillMaxWidth(1f),
                                horizontalArrangement = Arrangement.Start,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                RoundIcon(
                                    FontAwesomeIcons.Solid.Calculator,
                                    color = Color(228, 98, 7)
                                )
                                Text(
                                    text = "件数:",
                                    fontSize = 4.em,
                                    modifier = Modifier.padding(start = 4.dp),
                                )
                                // The count shown is the sum of `number` over the purchased goods
                                // plus the sum over the gift goods; a null gift list counts as 0.
                                // For example, purchases of 2 and 3 plus one gift of 1 show 6.
                                val purchaseCount = ticket.ticketGoods.fold(0) { acc, g ->
                                    acc + g.number
                                }
                                val giftCount = ticket.discountTicketGoods?.fold(0) { acc, g ->
                                    acc + g.number
                                } ?: 0
                                Text(
                                    text = "${purchaseCount + giftCount}",
                                    fontSize = 4.em,
                                )
                            }
                        }
                        // 满减优惠信息
                        if (ticket.reductionPrice != null && ticket.reductionPrice > 0) {
                            // The enclosing check shows this line only when reductionPrice is
                            // non-null and above zero, so a reduction of 0 or null adds no row.
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.Start,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Text(
                                    text = "满减优惠: -¥${priceFormat(ticket.reductionPrice)}",
                                    fontSize = 3.5.em,
                                    color = Color.Red
                                )
                            }
                        }
                        // 满赠商品信息
                        if (!ticket.discountTicketGoods.isNullOrEmpty()) {
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.Start,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // The `!!` is safe only because of the isNullOrEmpty check just
                                // above. The number shown is how many gift entries there are, not
                                // the sum of their counts: two gift entries of 3 each show 2 here,
                                // while the count row above adds 6.
                                Text(
                                    text = "满赠商品: ${ticket.discountTicketGoods!!.size}件",
                                    fontSize = 3.5.em,
                                    color = Color(0xFFE65100)
                                )
                            }
                        }
                    }
                }
            }
        }
        Row(
            modifier = Modifier.padding(end = 6.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // This button fires the toStatisticsDetail hook with the ticket; the handler that
            // StatisticsPage registers on that hook loads the ticket into StatisticsDetail.
            RoundIconButton(
                Icons.AutoMirrored.Filled.Assignment,
                onClick = { hook.trigger(ticket) }
            )
            Spacer(modifier = Modifier.width(6.dp))
            // The delete button only raises the flag; nothing is deleted until the user confirms
            // in the dialog below.
            RoundIconButton(
                Icons.Filled.Delete,
                color = smartTheme(
                    dark = Color.LightGray,
                    light = Color.Gray
                )
            ) {
                showDeleteDialog.value = true
            }
        }
    }
    // The QR dialog gets the ticket id, its creation time, and one name and count pair per
    // purchased good. Gift goods are not passed.
    if (showQrDialog.value) {
        QrDialog(
            ticket.id.toString(),
            ticket.createTime,
            ticket.ticketGoods.map { arrayOf(it.good.name, it.number.toString()) },
            onDismissRequest = { showQrDialog.value = false })
    }
    // useAndroidScope returns a loading state together with a trigger that runs
    // deleteTicketWithGoods. The confirm button is disabled while loading is true, so repeated
    // taps cannot start a second delete of the same ticket.
    if(showDeleteDialog.value){
        // 定义删除按钮点击事件
        val (loading, deleteTicket) = useAndroidScope {
            deleteTicketWithGoods(statistics, ticket, showDeleteDialog, model)
        }
        // Dismissing by tapping outside or pressing cancel only lowers the flag. After a confirmed
        // delete, the flag is lowered by deleteTicketWithGoods once the deletion succeeds.
        AlertDialog(
            onDismissRequest = { showDeleteDialog.value = false },
            confirmButton = {
                Button(
                    onClick = { deleteTicket() },
                    enabled = !loading.value,
                    shape = RoundedCornerShape(4.dp)
                ) {
                    Text("确定")
                }
            },
            dismissButton = {
                Button(
                    onClick = { showDeleteDialog.value = false },
                    shape = RoundedCornerShape(4.dp)
                ) {
                    Text("取消")
                }
            },
            title = { Text(text = "确认删除") },
            text = { Text(text = "确认要删除该信息吗？") },
            shape = RoundedCornerShape(6.dp),
            containerColor = smartTheme(
                dark = MaterialTheme.colorScheme.surface,
                light = Color.White
            )
        )
    }
    // RemarkDialog closes itself after a save; the snackbar appears only if messager has been set
    // by StatisticsPage.
    if(showRemarkDialog.value){
        RemarkDialog(
            show = showRemarkDialog,
            type = remarkDialogType.value,
            ticket = ticket,
            onSuccess = { messager?.invoke(UseMessageParams("备注已更新", 180.dp)) }
        )
    }
}

/**
 * The ticket list of the first tab. It recomposes whenever the ticket list, the sort direction or
 * the sort key emitted by the view model changes.
 */
@Composable
fun TicketList() {
    // viewModel() returns the instance scoped to the current ViewModelStoreOwner, so this list
    // shares its Statistics with the page, the sort controls and the CSV export.
    val statistics: Statistics = viewModel()
    val ticketListState = statistics.ticketListState
    val tickets by statistics.ticketList.collectAsState()
    val increase by statistics.increase.collectAsState()
    val sortBy by statistics.sortBy.collectAsState()
    val configuration = LocalConfiguration.current
    // Screens at least 600dp wide use the grid. The column count is the width divided by 360, but
    // never below 2: 600dp gives 1, raised to 2; 800dp gives 2; 1100dp gives 3.
    val isWide = configuration.screenWidthDp >= 600
    val columnCount = max(2, configuration.screenWidthDp / 360)
    // done is called both from the success callback and from finally, so the refresh indicator
    // stops whether the load succeeds or fails.
    val onRefresh: (() -> Unit) -> Unit = { done ->
        statistics.getTicketList { done() }.finally {
            done()
        }
    }
    // useStatisticsFilter yields a predicate on a ticket; tickets for which it returns false are
    // left out of both layouts.
    val ticketFilter = useStatisticsFilter()
    SwipeRefreshBox(onRefresh, type = SwipeRefreshType.Rolling) {
        // Sorting happens before filtering, and both run again on every recomposition of the
        // refresh box's content. The key for each ticket comes from statistics.sort with the
        // current sortBy, and the direction comes from increase.
        val sortedTickets = tickets
            .increaseOrDescending(
                increase = increase,
                sortBy = { ticket ->
                    statistics.sort(ticket, sortBy)
                },
            )
            .filter { ticket ->
                ticketFilter(ticket)
            }
        // Wide screens show the tickets in a grid, narrow ones in a single column
        if (isWide) {
            // The grid uses a freshly remembered grid state, so its scroll position lives only in
            // this composition, unlike the column, whose state is held by the view model.
            LazyVerticalGrid(
                columns = GridCells.Fixed(columnCount),
                modifier = Modifier.fillMaxWidth().fillMaxHeight(),
                state = rememberLazyGridState(),
                contentPadding = PaddingValues(10.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Rows are keyed by ticket id, so each row's remembered dialog flags follow its
                // ticket when the order changes. Lazy layouts throw on duplicate keys, so ids must
                // be unique within the list.
                items(sortedTickets, key = { it.id }) { ticket ->
                    TicketListItem(ticket)
                }
            }
        } else {
            // The column's state comes from the view model, so its scroll position is kept for as
            // long as the Statistics instance lives, even after the list leaves composition.
            LazyColumn(
                modifier = Modifier.fillMaxWidth().fillMaxHeight(),
                state = ticketListState,
            ) {
                // LazyColumnSpacers receives the row index along with the item, so it can treat
                // rows differently by their position in the list.
                itemsIndexed(sortedTickets, key = { _, tkt -> tkt.id }) { index, ticket ->
                    LazyColumnSpacers(index) { TicketListItem(ticket) }
                }
            }
        }
    }
}

// Deletes the ticket, removes its goods and gives set goods their cost back
private fun deleteTicketWithGoods(
    statistics: Statistics,
    ticket: Ticket,
    showDeleteDialog: MutableState<Boolean>,
    model: GoodsModel,
): AndroidScope = statistics.deleteTicket(ticket.id) {
    // This loop runs in deleteTicket's success callback, so it starts only after the ticket itself
    // has been deleted. Each of the ticket's goods is removed through the goods model.
    for (good in ticket.ticketGoods) {
        // A good counts as part of a set when its setIds list is non-null and non-empty. For such
        // a good the set cost is adjusted by minus its count, so a ticket with 3 of a set good
        // passes a diff of -3.
        val isSetGood = good.good.setIds.isNullOrEmpty().not()
        model.deleteTicketGood(good)
        if (isSetGood) {
            model.updateSetCost(
                id = good.good.id,
                diff = -good.number
            )
        }
    }
    // The dialog closes only on success; if the delete fails, this callback does not run and the
    // dialog stays open.
    showDeleteDialog.value = false
    // The snackbar goes through the shared messager; if no page has set it yet, nothing is shown.
    messager?.invoke(
        UseMessageParams(
            msg = "单据已删除",
            width = 180.dp
        )
    )
}

/**
 * Hosts both tabs. On every composition it sets the shared messager, hooks the detail event,
 * watches the sync badge, and wires the Bluetooth sync view model to snackbars and a progress
 * dialog.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StatisticsPage(context: AppUIContext = AppUIContext(rememberNavController(), PaddingValues())) {
    // Without a context argument, the page makes its own nav controller and uses zero outer
    // padding.
    val statistics = viewModel<Statistics>()
    val ticketVM = viewModel<StatisticsDetail>()

    // The handler is remembered against ticketVM and context, so the same lambda is kept across
    // recompositions. When fired, it stores the ticket in StatisticsDetail and then loads that
    // ticket's data once the store completes.
    EventHook(StatisticsEventHooks.toStatisticsDetail.value).on(remember(ticketVM, context) {
        { ticket: Ticket ->
            ticketVM.setTicket(ticket) {
                ticketVM.getData(context)
            }
        }
    })

    // The drawer starts closed; the filter button and the back handler are the only code here that
    // moves it.
    val drawerState = rememberDrawerState(initialValue = DrawerValue.Closed)
    val scope = rememberCoroutineScope()

    // This is a local Compose copy of the global badge, seeded with its current value, so that the
    // LaunchedEffect below can be keyed on it.
    val ticketSyncBadge = remember { mutableStateOf(GlobalStore.ticketSyncBadge.value) }

    // The watch is registered once when the page enters composition. Each change is copied into
    // the local badge on the page's scope, and the returned unwatch runs when the page leaves
    // composition.
    DisposableEffect(Unit) {
        val unwatch = GlobalStore.ticketSyncBadge.watch { new, _ ->
            scope.launch { setTicketSyncBadge(ticketSyncBadge, new) }
        }
        OnDisposeEffectResult(unwatch)
    }

    // This effect reruns each time the local badge changes. When the badge is true, it reloads the
    // list and clears the global badge after the load; the watcher then sets the local copy to
    // false, and that rerun does nothing.
    LaunchedEffect(ticketSyncBadge.value) {
        if (ticketSyncBadge.value) {
            statistics.getTicketList {
                GlobalStore.ticketSyncBadge.value = false
            }
        }
    }

    // Saveable so the chosen tab survives configuration changes. 0 is the ticket list and 1 the
    // statistics, matching the tabs and the Crossfade below.
    val tabIndex = rememberSaveable { mutableStateOf(0) }
    // csvExport is used only by the export button of the statistics tab.
    val csvExport = useCsv()

    // messager is reassigned on every composition, so the dialogs in this file report through the
    // most recently composed page's useMessage.
    messager = context.useMessage

    // Bluetooth 同步相关
    val androidContext = LocalContext.current
    // The sync view model exposes its progress, message, dialog visibility and cancel-button
    // visibility as flows, which are collected here as Compose state.
    val vm = viewModel<BluetoothSyncVM>()
    val syncProgress = vm.syncProgress.collectAsState()
    val syncMessage = vm.syncMessage.collectAsState()
    val showSyncDialog by vm.showSyncDialog.collectAsState()
    val showCancelButton = vm.showCancelButton.collectAsState()
    // The sync's texts for the user (no device chosen or found, done, failed) become snackbars.
    LaunchedEffect(vm) {
        // The toast callback is set once for each BluetoothSyncVM instance; it shows each text as
        // an info snackbar 250dp wide.
        vm.setOnShowToast { messager?.invoke(UseMessageParams(it, 250.dp, type = SnackbarType.Info)) }
    }

    // Back is intercepted only while the drawer is open and just closes it; otherwise the back
    // press passes on to other handlers.
    BackHandler(drawerState.isOpen) { dismissDrawer(scope, drawerState) }

    // Gestures are enabled only while the drawer is open, so a swipe can close it but cannot open
    // it; opening goes through the filter button.
    ModalNavigationDrawer(
        modifier = Modifier.fillMaxHeight(),
        drawerState = drawerState,
        gesturesEnabled = drawerState.isOpen,
        drawerContent = ComposableSingletonsStatisticsPageKt.filterDrawerSheet
    ) {
        Scaffold(
            topBar = {
                TopAppBar(
                    title = ComposableSingletonsStatisticsPageKt.pageTitle,
                    modifier = Modifier.shadow(6.dp),
                    actions = {
                        AnimatedVisibility(
                            visible = tabIndex.value == 0,
                            enter = fadeIn(),
                            exit = fadeOut()
                        ) {
                            // The sort controls show only on the ticket list tab, fading in and
                            // out with it.
                            Row(
                                horizontalArrangement = Arrangement.Start,
                                verticalAlignment = Alignment.Top
                            ) { StatisticsSort(statistics) }
                        }
                        AnimatedVisibility(
                            visible = tabIndex.value == 1
                        ) {
                            Row(
                                horizontalArrangement = Arrangement.Start,
                                verticalAlignment = Alignment.Top
                            ) {
                                // The export action appears only on the statistics tab; its
                                // tooltip is shifted by -70dp.
                                TooltipBox(
                                    positionProvider = TooltipDefaults.rememberPlainTooltipPositionProvider(
                                        (-70).dp
                                    ),
                                    tooltip = ComposableSingletonsStatisticsPageKt.exportTooltip,
                                    state = rememberTooltipState()
                                ) {
                                    // remember(csvExport) keeps the same click lambda unless the
                                    // export object changes, which avoids needless recomposition
                                    // of the button.
                                    IconButton(
                                        onClick = remember(csvExport) { { csvExport.exportCsvHandler() } },
                                        content = ComposableSingletonsStatisticsPageKt.exportIcon
                                    )
                                }
                            }
                        }

                        TooltipBox(
                            positionProvider = TooltipDefaults.rememberPlainTooltipPositionProvider(
                                (-70).dp
                            ),
                            tooltip = ComposableSingletonsStatisticsPageKt.filterTooltip,
                            state = rememberTooltipState(),
                        ) {
                            // The filter button toggles the drawer in a coroutine, because opening
                            // and closing the drawer are suspending animations.
                            IconButton(
                                onClick = remember(scope, drawerState) {
                                    {
                                        scope.launch { toggleDrawer(drawerState) }
                                    }
                                },
                                content = ComposableSingletonsStatisticsPageKt.filterIcon
                            )
                        }

                        AnimatedVisibility(
                            visible = GlobalStore.enableBlueTooth.value,
                            enter = fadeIn(),
                            exit = fadeOut()
                        ) {
                            // The sync button is shown only while GlobalStore.enableBlueTooth is
                            // true.
                            TooltipBox(
                                positionProvider = TooltipDefaults.rememberPlainTooltipPositionProvider(
                                    (-70).dp
                                ),
                                tooltip = ComposableSingletonsStatisticsPageKt.syncTooltip,
                                state = rememberTooltipState()
                            ) {
                                // The click lambda is rebuilt only if the view model, the scope,
                                // the Android context or the sync view model changes.
                                IconButton(
                                    onClick = remember(
                                        statistics,
                                        scope,
                                        androidContext,
                                        vm
                                    ) {
                                        { syncTickets(scope, androidContext, vm, statistics) }
                                    },
                                    content = ComposableSingletonsStatisticsPageKt.syncIcon
                                )
                            }
                        }
                    }
                )
            }
        ) { p ->
            Column {
                // This empty row is as tall as the top bar's padding and paints the area under the
                // bar white, so the tab row starts just below the bar.
                Row(
                    modifier = Modifier
                        .height(p.calculateTopPadding())
                        .background(Color.White)
                        .fillMaxWidth()
                ) {}

                // The tab row is driven entirely by tabIndex; the Crossfade below reads the same
                // value to choose its content.
                PrimaryTabRow(
                    selectedTabIndex = tabIndex.value,
                    containerColor = smartTheme(
                        MaterialTheme.colorScheme.surfaceContainerHigh,
                        Color.White
                    )
                ) {
                    // Tab 0 is the ticket list, and selecting it also brings back the sort actions
                    // in the top bar.
                    Tab(
                        selected = tabIndex.value == 0,
                        onClick = remember(tabIndex) { { tabIndex.value = 0 } },
                        modifier = Modifier.height(40.dp),
                        content = ComposableSingletonsStatisticsPageKt.ticketListTabText
                    )
                    // Tab 1 is the statistics view, and selecting it shows the export action
                    // instead of the sort actions.
                    Tab(
                        selected = tabIndex.value == 1,
                        onClick = remember(tabIndex) { { tabIndex.value = 1 } },
                        modifier = Modifier.height(40.dp),
                        content = ComposableSingletonsStatisticsPageKt.statisticsTabText
                    )
                }

                // weight(1f) gives the tab content all the height left between the tab row and the
                // bottom spacer.
                Row(
                    modifier = Modifier
                        .weight(1f)
                        .padding(start = 10.dp, end = 10.dp),
                ) {
                    // Switching tabs fades between the two contents, keyed on the tab index.
                    Crossfade(
                        targetState = tabIndex.value,
                        label = "statisticsPageCrossfade",
                        content = ComposableSingletonsStatisticsPageKt.tabContent
                    )
                }

                // This bottom spacer takes its height from the outer padding passed in through the
                // context, and keeps content clear of whatever sits below the page.
                Row(
                    modifier = Modifier
                        .height(context.outerPadding.calculateBottomPadding())
                        .background(Color.White)
                        .fillMaxWidth()
                ) {}
            }
        }

        // 同步进度对话框
        if (showSyncDialog) {
            // onDismissRequest does nothing, so tapping outside or pressing back does not close
            // the sync dialog. It disappears only when the view model sets showSyncDialog to
            // false.
            AlertDialog(
                onDismissRequest = { },
                confirmButton = { CancelSyncButton(vm, showCancelButton) },
                dismissButton = null,
                title = ComposableSingletonsStatisticsPageKt.syncingTitle,
                text = { ProgressColumnContent(syncProgress, syncMessage) }
            )
        }
    }
}

/**
 * Loads the selected ticket's goods into StatisticsDetail and navigates to the detail route only
 * after that load succeeds.
 */
internal fun openTicketGoodList(
    statisticsDetail: StatisticsDetail,
    appUIContext: AppUIContext
) {
    statisticsDetail.getTicketGoodList {
        // launchSingleTop prevents a second copy of the detail destination from being stacked if
        // it is already on top, and restoreState brings back any state saved for it.
        appUIContext.controller.navigate(Routes.StatisticsDetail.value) {
            launchSingleTop = true
            restoreState = true
        }
    }
}

// The new value passed by the caller is ignored; the captured flag is applied instead.
private fun onOffChanged(
    coroutineScope: CoroutineScope,
    checked: MutableState<Boolean>,
    enabled: Boolean,
    showSnackbar: Boolean
) {
    coroutineScope.launch { checked.value = enabled }
}

    private fun dismissDrawer(
        coroutineScope: CoroutineScope,
        drawerState: DrawerState
    ) {
        // Closing the drawer is a suspending animation, so it runs on the given scope rather than
        // on the caller's thread of control.
        coroutineScope.launch { drawerState.close() }
    }

    private fun dismissDrawerFromMenu(
        coroutineScope: CoroutineScope,
        drawerState: DrawerState
    ) {
        coroutineScope.launch { drawerState.close() }
    }

    /**
     * Runs the ticket sync in two steps: syncTicketsUUID must succeed first, and only then does
     * runTicketSync start on the same scope. Nothing happens on finish.
     */
    private fun syncTickets(
        coroutineScope: CoroutineScope,
        context: Context,
        bluetoothSyncVM: BluetoothSyncVM,
        statistics: Statistics
    ) {
        statistics.syncTicketsUUID(
            onSuccess = {
                coroutineScope.launch {
                    bluetoothSyncVM.runTicketSync(
                        context = context,
                        statistics = statistics,
                        scope = coroutineScope
                    )
                }
            },
            onFinish = {}
        )
    }

    private fun readTickets(state: State<List<Ticket>>): List<Ticket> {
        return state.value
    }

    private fun readBoolean(state: State<Boolean>): Boolean {
        return state.value
    }

    private fun readText(state: State<String>): String {
        return state.value
    }

    private fun readProgress(state: State<Float>): Float {
        return state.value
    }

@Composable
private fun ProgressColumnContent(
    progress: State<Float>,
    subtitle: State<String>
) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(text = readText(subtitle))
        Spacer(modifier = Modifier.height(16.dp))
        // The progress is passed as a lambda, so the indicator reads the state when it draws
        // rather than during this composition.
        LinearProgressIndicator(
            progress = { readProgress(progress) },
            modifier = Modifier.fillMaxWidth(),
            color = ProgressIndicatorDefaults.linearColor,
            trackColor = ProgressIndicatorDefaults.linearTrackColor,
            strokeCap = ProgressIndicatorDefaults.LinearStrokeCap
        )
        // The percentage is shown only strictly between 0 and 1, so it is hidden at the start and
        // at completion. toInt truncates, so 0.456 shows as 45%.
        val p = readProgress(progress)
        if (p > 0f && p < 1f) {
            Text(
                text = "${(p * 100).toInt()}%",
                modifier = Modifier.align(Alignment.CenterHorizontally),
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }
}

@Composable
private fun CancelSyncButton(
    bluetoothSyncVM: BluetoothSyncVM,
    showCancelSyncButton: State<Boolean>
) {
    // The cancel button appears only while the view model says cancelling is allowed; otherwise
    // the dialog's confirm slot is empty.
    if (readBoolean(showCancelSyncButton)) {
        Button(
            onClick = { bluetoothSyncVM.cancelSync() },
            colors = ButtonDefaults.buttonColors(
                containerColor = MaterialTheme.colorScheme.error
            )
        ) { Text(text = stringResource(R.string.cancel_sync)) }
    }
}

// One ticket row: click shows the remark, long click edits it
@Composable
fun TicketListItem(
    ticket: Ticket
) {
    // Both view models come from the same owner as the page, so deletes and remark edits act on
    // the shared instances.
    val statisticsVM = viewModel<Statistics>()
    val goodsVM = viewModel<GoodsModel>()
    // These flags are remembered per row, and the lazy key on the ticket id keeps each set with
    // its ticket when the list is reordered.
    val isShowQrDialog = remember { mutableStateOf(false) }
    val isShowDeleteDialog = remember { mutableStateOf(false) }
    val isShowRemarkDialog = remember { mutableStateOf(false) }
    val remarkDialogType = remember { mutableStateOf<RemarkDialogType>(RemarkDialogType.Check) }
    val toStatisticsDetail = EventHook(StatisticsEventHooks.toStatisticsDetail.value)

    // A long press always opens the remark dialog in edit mode. A plain click opens it read-only,
    // and only when the remark is non-null and non-empty.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .combinedClickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = LocalIndication.current,
                onLongClick = {
                    remarkDialogType.value = RemarkDialogType.Edit
                    isShowRemarkDialog.value = true
                },
                onClick = {
                    if (ticket.remark?.isNotEmpty() == true) {
                        remarkDialogType.value = RemarkDialogType.Check
                        isShowRemarkDialog.value = true
                    }
                }
            ),
        shape = RoundedCornerShape(4.dp),
        color = smartTheme(MaterialTheme.colorScheme.surface, Color.White),
        shadowElevation = 3.dp,
    ) {
        // The row's state is passed down as MutableState objects, so the content and its dialogs
        // can change the flags owned here.
        TicketListItemContent(
            isShowQrDialog,
            ticket,
            isShowDeleteDialog,
            statisticsVM,
            goodsVM,
            isShowRemarkDialog,
            remarkDialogType,
            toStatisticsDetail,
        )
    }
}

private suspend fun closeDrawer(drawerState: DrawerState) {
    drawerState.close()
}

private suspend fun toggleDrawer(drawerState: DrawerState) {
    // Opens the drawer when it is closed and closes it in every other state.
    if (drawerState.isClosed) drawerState.open() else drawerState.close()
}

/**
 * Called through scope.launch from the badge watcher, so the write to Compose state happens on the
 * page's coroutine scope.
 */
private suspend fun setTicketSyncBadge(badgeState: MutableState<Boolean>, newValue: Boolean) {
    badgeState.value = newValue
}

/**
 * Wraps the badge watcher's unwatch function so DisposableEffect can return it and call it when
 * the effect leaves composition.
 */
private class OnDisposeEffectResult(
    private val off: () -> Unit
) : DisposableEffectResult {
    override fun dispose() {
        off()
    }
}

/** How RemarkDialog shows a ticket's remark: to read it, or to edit it. */
enum class RemarkDialogType { Check, Edit }

/**
 * A ticket's remark, read only (Check) or in a text field (Edit) whose confirmed text is stored
 * through Statistics.editRemark; then [show] goes false and [onSuccess] runs.
 */
@Composable
fun RemarkDialog(
    show: MutableState<Boolean>,
    type: RemarkDialogType,
    ticket: Ticket,
    onSuccess: () -> Unit,
) {
    // Shows one ticket's remark. In Check mode it is text with a single confirm button that closes
    // the dialog. In Edit mode it is a text field plus a save and a cancel button.
    val statistics = viewModel<Statistics>()
    // The draft is remembered against the ticket id and starts from the stored remark, or empty
    // when that is null. It survives recomposition while the dialog stays up for the same ticket.
    val remark = remember(ticket.id) { mutableStateOf(ticket.remark ?: "") }
    // save sends the current draft. On success the dialog closes and onSuccess runs; on failure
    // the callback does not run, so the dialog stays open with the draft intact, and the confirm
    // button is disabled while saving.
    val (saving, save) = useAndroidScope {
        statistics.editRemark(ticket.id, remark.value) {
            show.value = false
            onSuccess()
        }
    }
    AlertDialog(
        onDismissRequest = { show.value = false },
        title = { Text("单据备注") },
        text = {
            if (type == RemarkDialogType.Edit) {
                // Every keystroke updates the remembered draft; nothing is stored until confirm is
                // pressed.
                OutlinedTextField(
                    value = remark.value,
                    onValueChange = { remark.value = it },
                    label = { Text("备注") },
                    modifier = Modifier.fillMaxWidth(),
                )
            } else {
                // Check mode shows the stored remark, not the draft.
                Text(ticket.remark ?: "")
            }
        },
        confirmButton = {
            Button(
                onClick = { if (type == RemarkDialogType.Edit) save() else show.value = false },
                enabled = !saving.value,
                shape = RoundedCornerShape(4.dp),
                content = ComposableSingletonsStatisticsPageKt.confirmButtonContent
            )
        },
        dismissButton = {
            if (type == RemarkDialogType.Edit) {
                Button(
                    onClick = { show.value = false },
                    shape = RoundedCornerShape(4.dp),
                    content = ComposableSingletonsStatisticsPageKt.cancelButtonContent
                )
            }
        },
    )
}

/**
 * The sort key names shown in the sort menu and on its button.
 */
private fun TicketsSort.label(): String = when (this) {
    TicketsSort.Id -> "单据ID"
    TicketsSort.Number -> "件数"
    TicketsSort.Total -> "金额"
}

/** The ticket list's order: its key (TicketsSort) from a menu, and the direction. */
@Composable
fun StatisticsSort(statistics: Statistics) {
    // Both values come from the shared Statistics, so changes here reorder TicketList immediately.
    val sortBy by statistics.sortBy.collectAsState()
    val increase by statistics.increase.collectAsState()
    var expanded by remember { mutableStateOf(false) }
    Box {
        TextButton(onClick = { expanded = true }) {
            // sortBy must equal the value of one TicketsSort entry, because first throws
            // NoSuchElementException when nothing matches.
            Text(TicketsSort.entries.first { it.value == sortBy }.label())
        }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            TicketsSort.entries.forEach {
                // Picking an entry sets the sort key on the view model and closes the menu.
                DropdownMenuItem(
                    text = { Text(it.label()) },
                    onClick = {
                        statistics.setSortBy(it.value)
                        expanded = false
                    },
                )
            }
        }
    }
    // The arrow shows the current direction: up for ascending and down for descending. Tapping it
    // flips the direction on the view model.
    IconButton(onClick = { statistics.switchIncrease() }) {
        Icon(
            if (increase) Icons.Filled.ArrowUpward else Icons.Filled.ArrowDownward,
            contentDescription = if (increase) "升序" else "降序"
        )
    }
}

/** The page's CSV export: [exportCsvHandler] asks where to save the file. */
class UseCsvReturn(val exportCsvHandler: () -> Unit)

/** One CSV field, quoted when it holds a comma, a quote or a line break. */
private fun csvField(value: String): String =
    if (value.any { it == ',' || it == '"' || it == '\n' }) "\"${value.replace("\"", "\"\"")}\"" else value

/** Every ticket as a CSV line (id, time, total, reduction, goods, gifts, remark) under a header. */
fun ticketsToCsv(tickets: List<Ticket>): String = buildString {
    // The header row names seven columns in the same order as the fields written for each ticket
    // below.
    append("单据ID,时间,金额,满减,商品,赠品,备注\n")
    // Each ticket becomes one line. Its goods and gifts are written as name×count joined by
    // semicolons, and every field passes through csvField, so a remark of say "hi" is written as
    // "say ""hi""".
    tickets.forEach { ticket ->
        append(listOf(
            ticket.id.toString(),
            formatDate(ticket.createTime),
            priceFormat(ticket.total),
            priceFormat(ticket.reductionPrice),
            ticket.ticketGoods.joinToString(";") { "${it.good.name}×${it.number}" },
            ticket.discountTicketGoods.orEmpty().joinToString(";") { "${it.good.name}×${it.number}" },
            ticket.remark ?: "",
        ).joinToString(",", transform = ::csvField))
        // Each record ends with a line feed, the last one included.
        append("\n")
    }
}

/** Exports all tickets of the list to a CSV file that the user names (导出为scv文件). */
@Composable
fun useCsv(): UseCsvReturn {
    val statistics = viewModel<Statistics>()
    val context = LocalContext.current
    // The system file picker is asked to create a text/csv document; its result is the chosen Uri,
    // or null if the user cancels.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("text/csv")) { uri ->
        // No file chosen: nothing is written.
        if (uri == null) return@rememberLauncherForActivityResult
        // runCatching catches both a null stream from openOutputStream, through the `!!`, and any
        // write failure; use closes the stream in either case.
        val written = runCatching {
            context.contentResolver.openOutputStream(uri)!!.use {
                // The export writes the view model's full ticket list as it stands, without the
                // sort or filter of the list tab, and toByteArray encodes it as UTF-8.
                it.write(ticketsToCsv(statistics.ticketList.value).toByteArray())
            }
        }
        // The result is reported through the shared messager; a failure includes the exception
        // message in an error snackbar.
        messager?.invoke(
            if (written.isSuccess) UseMessageParams("单据已导出", 180.dp)
            else UseMessageParams("导出失败: ${written.exceptionOrNull()?.message}", type = SnackbarType.Error)
        )
    }
    // remember(launcher) hands callers the same return object for as long as the launcher is
    // unchanged.
    return remember(launcher) {
        // The suggested file name includes today's date in ISO year-month-day form; the user can
        // change it in the picker.
        UseCsvReturn { launcher.launch("单据_${LocalDate.now()}.csv") }
    }
}
