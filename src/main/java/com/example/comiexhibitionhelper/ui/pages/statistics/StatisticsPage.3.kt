package com.example.comiexhibitionhelper.ui.pages.statistics

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.Crossfade
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FileDownload
import androidx.compose.material.icons.outlined.BluetoothConnected
import androidx.compose.material.icons.outlined.Menu
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Scaffold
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
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.rememberNavController
import com.example.comiexhibitionhelper.data.model.AppUIContext
import com.example.comiexhibitionhelper.data.model.BluetoothSyncVM
import com.example.comiexhibitionhelper.data.model.GlobalStore
import com.example.comiexhibitionhelper.data.model.Statistics
import com.example.comiexhibitionhelper.data.model.StatisticsDetail
import com.example.comiexhibitionhelper.data.model.StatisticsEventHooks
import com.example.comiexhibitionhelper.data.model.Ticket
import com.example.comiexhibitionhelper.service.EventHook
import com.example.comiexhibitionhelper.service.smartTheme
import com.example.comiexhibitionhelper.service.watch
import com.example.comiexhibitionhelper.ui.components.SnackbarType
import com.example.comiexhibitionhelper.ui.components.UseMessageParams
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Page-wide message sink, reassigned on every composition of StatisticsPage, so the sync button's
 * warning goes through the message function of the most recently composed page.
 */
var messager: ((UseMessageParams) -> Job)? = null

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StatisticsPage(context: AppUIContext = AppUIContext(rememberNavController(), PaddingValues())) {
    val statistics = viewModel<Statistics>()
    val ticketVM = viewModel<StatisticsDetail>()

    // Remembered on ticketVM and context, so recomposition hands the hook the same handler. The
    // detail data is fetched only from setTicket's callback, after the ticket is set.
    EventHook(StatisticsEventHooks.toStatisticsDetail.value).on(remember(ticketVM, context) {
        { ticket: Ticket ->
            ticketVM.setTicket(ticket) {
                ticketVM.getData(context)
            }
        }
    })

    val drawerState = rememberDrawerState(initialValue = DrawerValue.Closed)
    val scope = rememberCoroutineScope()

    // Local copy of the global badge, seeded with its current value so the LaunchedEffect below
    // sees a pending sync on first composition.
    val ticketSyncBadge = remember { mutableStateOf(GlobalStore.ticketSyncBadge.value) }

    DisposableEffect(Unit) {
        // The watcher writes the new value through the page scope, so the local state changes on
        // the composition's coroutine context.
        val unwatch = GlobalStore.ticketSyncBadge.watch { new, _ ->
            scope.launch { ticketSyncBadge.value = new }
        }
        // Unwatching on dispose stops the watcher from writing into state of a page that has left
        // composition.
        onDispose { unwatch() }
    }

    // Reruns whenever the badge flips. A true value reloads the ticket list, then clears the
    // global flag. The watcher turns that back into false, and the rerun does nothing. If
    // getTicketList never calls back, the badge stays true and no reload repeats.
    LaunchedEffect(ticketSyncBadge.value) {
        if (ticketSyncBadge.value) {
            statistics.getTicketList {
                GlobalStore.ticketSyncBadge.value = false
            }
        }
    }

    // Saveable so the chosen tab survives configuration changes. 0 is tickets and 1 is memos,
    // matching the tabs and the Crossfade below.
    val tabIndex = rememberSaveable { mutableStateOf(0) }
    val usr = useScv()

    // Set before any click can read it, so handlers built in this composition see this context's
    // message function.
    messager = context.useMessage

    // Bluetooth 同步相關
    val androidContext = LocalContext.current
    val vm = viewModel<BluetoothSyncVM>()
    val syncProgress by vm.syncProgress.collectAsState()
    val syncMessage by vm.syncMessage.collectAsState()
    val showSyncDialog by vm.showSyncDialog.collectAsState()
    val showCancelButton by vm.showCancelButton.collectAsState()

    // Enabled only while the drawer is open, so back closes the drawer first and otherwise falls
    // through to normal navigation.
    BackHandler(drawerState.isOpen) { scope.launch { drawerState.close() } }

    // Gestures are on only while open: a swipe can close the drawer but never open it, and opening
    // needs the menu button.
    ModalNavigationDrawer(
        modifier = Modifier.fillMaxHeight(),
        drawerState = drawerState,
        gesturesEnabled = drawerState.isOpen,
        drawerContent = { StatisticsTypeDrawer() }
    ) {
        Scaffold(
            topBar = {
                TopAppBar(
                    title = {
                        Text(
                            text = "統計資料",
                            modifier = Modifier.fillMaxWidth(),
                            textAlign = TextAlign.Center
                        )
                    },
                    modifier = Modifier.shadow(6.dp),
                    actions = {
                        AnimatedVisibility(
                            visible = tabIndex.value == 0,
                            enter = fadeIn(),
                            exit = fadeOut()
                        ) {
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
                                TooltipBox(
                                    positionProvider = TooltipDefaults.rememberPlainTooltipPositionProvider(
                                        (-70).dp
                                    ),
                                    tooltip = { PlainTooltip { Text("匯出") } },
                                    state = rememberTooltipState()
                                ) {
                                    IconButton(
                                        onClick = remember(usr) { { usr.exportScvHandler() } },
                                        content = { Icon(Icons.Default.FileDownload, "匯出") }
                                    )
                                }
                            }
                        }

                        TooltipBox(
                            positionProvider = TooltipDefaults.rememberPlainTooltipPositionProvider(
                                (-70).dp
                            ),
                            tooltip = { PlainTooltip { Text("左側選單") } },
                            state = rememberTooltipState(),
                        ) {
                            IconButton(
                                onClick = remember(scope, drawerState) {
                                    {
                                        // Drawer open and close suspend, so they run in the
                                        // remembered scope instead of the click callback.
                                        scope.launch {
                                            if (drawerState.isOpen) drawerState.close()
                                            else drawerState.open()
                                        }
                                    }
                                },
                                content = { Icon(Icons.Outlined.Menu, "左側選單") }
                            )
                        }

                        AnimatedVisibility(
                            visible = GlobalStore.enableBlueTooth.value,
                            enter = fadeIn(),
                            exit = fadeOut()
                        ) {
                            TooltipBox(
                                positionProvider = TooltipDefaults.rememberPlainTooltipPositionProvider(
                                    (-70).dp
                                ),
                                tooltip = { PlainTooltip { Text("相片同步") } },
                                state = rememberTooltipState()
                            ) {
                                IconButton(
                                    onClick = remember(
                                        statistics,
                                        scope,
                                        androidContext,
                                        vm
                                    ) {
                                        {
                                            scope.launch {
                                                // Only the exact role strings start a transfer. Any
                                                // other value, including none, only shows a warning
                                                // and touches no Bluetooth state.
                                                when (androidContext.getDeviceRole()) {
                                                    "PRIMARY" -> {
                                                        statistics.syncPhotos(
                                                            vm,
                                                            androidContext
                                                        )
                                                    }

                                                    "SECONDARY" -> {
                                                        statistics.requestPhotos(
                                                            vm,
                                                            androidContext
                                                        )
                                                    }

                                                    else -> {
                                                        // The safe call means the warning is skipped if no
                                                        // message function has been set.
                                                        messager?.invoke(
                                                            UseMessageParams(
                                                                text = "請先在通用設定中設定藍芽模式",
                                                                type = SnackbarType.Warning
                                                            )
                                                        )
                                                    }
                                                }
                                            }
                                        }
                                    },
                                    content = { Icon(Icons.Outlined.BluetoothConnected, "相片同步") }
                                )
                            }
                        }
                    }
                )
            }
        ) { p ->
            Column {
                // Filler with the Scaffold's top padding and a white background, so the content
                // starts below the app bar, which the Column does not otherwise account for.
                Row(
                    modifier = Modifier
                        .height(p.calculateTopPadding())
                        .background(Color.White)
                        .fillMaxWidth()
                ) {}

                PrimaryTabRow(
                    selectedTabIndex = tabIndex.value,
                    containerColor = smartTheme(
                        MaterialTheme.colorScheme.surfaceContainerHigh,
                        Color.White
                    )
                ) {
                    Tab(
                        selected = tabIndex.value == 0,
                        onClick = remember(tabIndex) { { tabIndex.value = 0 } },
                        modifier = Modifier.height(40.dp),
                        content = { Text(text = "票券") }
                    )
                    Tab(
                        selected = tabIndex.value == 1,
                        onClick = remember(tabIndex) { { tabIndex.value = 1 } },
                        modifier = Modifier.height(40.dp),
                        content = { Text(text = "便利貼") }
                    )
                }

                // Weight 1 gives the content all height left between the tab row and the bottom
                // filler.
                Row(
                    modifier = Modifier
                        .weight(1f)
                        .padding(start = 10.dp, end = 10.dp),
                ) {
                    Crossfade(
                        targetState = tabIndex.value,
                        label = "statisticsPageCrossfade",
                        content = {
                            when (it) {
                                // Only indices 0 and 1 render content, and any other index shows
                                // an empty area.
                                0 -> AllTicketInfo()
                                1 -> AllMemoInfo()
                            }
                        }
                    )
                }

                // Bottom filler uses the outer padding from context, not the Scaffold's, to keep
                // content clear of the outer container's bottom inset.
                Row(
                    modifier = Modifier
                        .height(context.outerPadding.calculateBottomPadding())
                        .background(Color.White)
                        .fillMaxWidth()
                ) {}
            }
        }

        // 同步進度對話框
        if (showSyncDialog) {
            // The empty dismiss handler keeps back presses and outside taps from closing the
            // dialog. It disappears only when showSyncDialog becomes false.
            AlertDialog(
                onDismissRequest = { },
                confirmButton = {
                    if (showCancelButton) {
                        // Cancel is requested before the failure message is set, so the dialog
                        // reports the cancel after the sync has been asked to stop.
                        TextButton(onClick = {
                            vm.cancelSync()   // 呼叫 ViewModel 的取消方法
                            vm.onSyncFailed("已取消同步")  // 更新狀態顯示
                        }) {
                            Text("取消")
                        }
                    }
                },
                dismissButton = null,
                title = { Text("照片同步") },
                text = {
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        LinearProgressIndicator(
                            progress = { syncProgress / 100f },
                            modifier = Modifier.fillMaxWidth(),
                        )
                        Spacer(modifier = Modifier.height(16.dp))
                        Text(syncMessage)
                    }
                }
            )
        }
    }
}
