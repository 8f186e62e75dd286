/*
 * Shows one ticket snapshot's goods, lets the user tick each item finished, and offers sync, state
 * update, QR display and deletion. The selected snapshot comes from SnapshotVM. The ticked item
 * ids live in a SnapshotStateList that is recreated when the snapshot id changes and is seeded by
 * resetFrom. A derived set of those ids feeds the counter and each card's icon. Screens narrower
 * than 600 dp list the items in a LazyColumn, wider ones in an adaptive grid, and both are built
 * from content classes given the items, the tick list and the derived set. Ticks stay on this
 * screen until 更新状态 sends Finished or Pending to the stored snapshot.
 */
package com.example.comiexhibitionhelper.ui.pages.snapshot.detail

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.outlined.Circle
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.comiexhibitionhelper.data.model.AppUIContext
import com.example.comiexhibitionhelper.data.model.QrcodeType
import com.example.comiexhibitionhelper.data.model.SnapshotItem
import com.example.comiexhibitionhelper.data.model.SnapshotState
import com.example.comiexhibitionhelper.data.model.SnapshotVM
import com.example.comiexhibitionhelper.data.model.TicketSnapshot
import com.example.comiexhibitionhelper.service.formatDate
import com.example.comiexhibitionhelper.ui.components.QrDialog
import com.example.comiexhibitionhelper.ui.components.SnapshotStateChip
import com.example.comiexhibitionhelper.ui.components.UseMessageParams
import com.example.comiexhibitionhelper.ui.components.snapshotStateLabel
import com.example.comiexhibitionhelper.ui.pages.snapshot.detail.ComposableSingletonsSnapshotDetail as Singletons

/** Whether the item with [id] is ticked finished. */
fun isFinished(list: List<Int>, id: Int): Boolean = id in list

/** Ticks the item finished, or unticks it. */
private fun toggleFinished(list: SnapshotStateList<Int>, id: Int) {
    // remove returns false when the id is absent, and only then is it added, so one call flips it:
    // starting from [3], toggling 5 gives [3, 5] and toggling 3 then gives [5].
    if (!list.remove(id)) list.add(id)
}

/** A grid card's click: ticks its item finished or back. */
class GridItemClickAction(private val item: SnapshotItem, private val finishList: SnapshotStateList<Int>) : () -> Unit {
    /**
     * Requires the item to have an id; an item without one throws here.
     */
    override fun invoke() = toggleFinished(finishList, item.id!!)
}

/** A list row's click: ticks its item finished or back. */
class ListItemClickAction(private val item: SnapshotItem, private val finishList: SnapshotStateList<Int>) : () -> Unit {
    override fun invoke() = toggleFinished(finishList, item.id!!)
}

/**
 * The content description states the finished state, so it can be read aloud and not only seen.
 */
@Composable
private fun FinishedIcon(finished: Boolean) = Icon(
    if (finished) Icons.Filled.CheckCircle else Icons.Outlined.Circle,
    contentDescription = if (finished) "已完成" else "未完成",
    modifier = Modifier.size(20.dp),
)

/** A grid card: the good's name, its number and whether it is finished. */
@Composable
fun GridItemCardContent(finished: State<Set<Int>>, item: SnapshotItem) {
    // Takes the State rather than its value, so the set is read inside each card and only cards
    // recompose when ticks change.
    Column(
        modifier = Modifier.fillMaxWidth().padding(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(item.name, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis)
        Text("x${item.number}")
        FinishedIcon(item.id in finished.value)
    }
}

/** A list row: whether it is finished, the good's name and its number. */
@Composable
fun ListItemCardContent(finished: State<Set<Int>>, item: SnapshotItem) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // A null id is never in the set, so such an item always shows as unfinished.
        FinishedIcon(item.id in finished.value)
        Text(item.name, modifier = Modifier.weight(1f), fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text("x${item.number}")
    }
}

/** The ids a snapshot starts with ticked: every item once it is finished, none before. */
private fun SnapshotStateList<Int>.resetFrom(snapshot: TicketSnapshot?) {
    // Clears first so that reseeding replaces the ticks and does not add to them.
    clear()
    // Only a Finished snapshot starts with all its items ticked (ids that are null are skipped).
    // Any other state, or no snapshot, starts with none ticked.
    if (snapshot?.state == SnapshotState.Finished.value) addAll(snapshot.list.mapNotNull { it.id })
}

// 单据快照: the selected snapshot's items, ticked finished one by one
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SnapshotDetailPage(context: AppUIContext) {
    val vm = viewModel<SnapshotVM>()
    val snapshot by vm.selectedSnapshot.collectAsState()
    // Keyed by snapshot id: a different snapshot gets a fresh list, but a snapshot re-emitted with
    // the same id keeps the user's ticks, which is why syncing resets them explicitly.
    val finishGoodList = remember(snapshot?.id) { mutableStateListOf<Int>().apply { resetFrom(snapshot) } }
    // Recomputes the set only when the list's contents change; readers get a Set for lookups by
    // id.
    val finishedIds = remember(finishGoodList) { derivedStateOf { finishGoodList.toSet() } }
    var showQr by remember { mutableStateOf(false) }
    var showDelete by remember { mutableStateOf(false) }
    // Screen width alone chooses the layout: 599 dp or less gives the list, 600 dp or more the
    // grid.
    val isMobile = LocalConfiguration.current.screenWidthDp < 600

    Scaffold(
        modifier = Modifier.padding(context.outerPadding),
        topBar = {
            TopAppBar(
                title = Singletons.pageTitle,
                navigationIcon = {
                    IconButton(onClick = { context.controller.popBackStack() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
                    }
                },
                actions = {
                    TooltipBox(TooltipDefaults.rememberPlainTooltipPositionProvider(), Singletons.viewQrTooltip, rememberTooltipState()) {
                        // The QR and delete actions stay disabled while no snapshot is selected.
                        IconButton(onClick = { showQr = true }, enabled = snapshot != null, content = Singletons.qrCodeIcon)
                    }
                    TooltipBox(TooltipDefaults.rememberPlainTooltipPositionProvider(), Singletons.deleteSnapshotTooltip, rememberTooltipState()) {
                        IconButton(onClick = { showDelete = true }, enabled = snapshot != null, content = Singletons.deleteIcon)
                    }
                },
            )
        },
    ) { padding ->
        val current = snapshot
        // With no snapshot, only this message is shown; returning from Scaffold also skips both
        // dialogs.
        if (current == null) {
            Text("未选择快照", modifier = Modifier.padding(padding).padding(16.dp))
            return@Scaffold
        }
        val items = current.list
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).padding(horizontal = 12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text("ID: ${current.id}", style = MaterialTheme.typography.titleMedium)
                    // If formatDate throws, the raw createTime text is shown instead.
                    Text(runCatching { formatDate(current.createTime) }.getOrDefault(current.createTime))
                }
                // Tapping the state chip opens the same QR dialog as the toolbar button.
                SnapshotStateChip(snapshot = current, onClick = { showQr = true })
            }
            // For example, 2 items ticked out of 5 reads 已完成 2 / 5.
            Text("已完成 ${finishedIds.value.size} / ${items.size}")
            // Lazy keys use the item id and fall back to the position when the id is null; key and
            // content type are remembered per item list.
            val key = remember(items) { SnapshotIndexedKey({ index, item -> item.id ?: index }, items) }
            val contentType = remember(items) { SnapshotIndexedContentType(items) }
            if (isMobile) LazyColumn(modifier = Modifier.weight(1f)) {
                val content = SnapshotIndexedItemContent(items, finishGoodList, finishedIds)
                // Called through the class: a class that implements a composable function type has
                // no bridge for the lazy list to call it as one.
                items(items.size, key, contentType) { content.invoke(this, it) }
            } else LazyVerticalGrid(
                columns = GridCells.Adaptive(160.dp),
                modifier = Modifier.weight(1f),
                contentPadding = PaddingValues(vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                val content = SnapshotGridItemContent(items, finishGoodList, finishedIds)
                items(items.size, key, contentType = contentType) { content.invoke(this, it) }
            }
            Row(
                modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // 同步数据: reads the snapshot again from the store, with the ticks its state gives
                Button(onClick = {
                    vm.getSnapshotList {
                        // Runs after the list is fetched and rebuilds the ticks from
                        // vm.selectedSnapshot, so ticks that were not saved are discarded.
                        finishGoodList.resetFrom(vm.selectedSnapshot.value)
                        context.useMessage(UseMessageParams("已同步快照"))
                    }
                }, modifier = Modifier.weight(1f), shape = RoundedCornerShape(4.dp)) { Singletons.syncDataButtonContent() }
                // 更新状态: finished once every item is ticked, else pending
                Button(onClick = {
                    val state = if (items.all { isFinished(finishGoodList, it.id!!) }) SnapshotState.Finished else SnapshotState.Pending
                    vm.updateSnapshotState(current.id, state.value) {
                        // Runs once the update succeeds and fetches the snapshot list again. The
                        // state sent above is Finished when the item list is empty, since all() is
                        // true for no items.
                        vm.getSnapshotList()
                        context.useMessage(UseMessageParams("状态已更新为${snapshotStateLabel(state.value)}"))
                    }
                }, modifier = Modifier.weight(1f), shape = RoundedCornerShape(4.dp)) { Singletons.updateStateButtonContent() }
            }
        }
        // The QR carries the state, so scanning it on another device updates that device's copy.
        if (showQr) QrDialog(
            id = current.id,
            date = current.createTime,
            ticketGoods = items.map { arrayOf(it.name, it.number.toString()) },
            state = current.state,
            type = QrcodeType.State.value,
            withPrefix = false,
            onDismissRequest = { showQr = false },
        )
        // Nothing is removed until the user confirms in this dialog.
        if (showDelete) AlertDialog(
            onDismissRequest = { showDelete = false },
            confirmButton = {
                Button(onClick = {
                    vm.deleteSnapshot(current.id) {
                        showDelete = false
                        // After a successful delete, the selection is cleared before leaving the
                        // page, so the deleted snapshot does not stay selected in the view model.
                        vm.setCurrentSnapshot(null)
                        context.controller.popBackStack()
                        context.useMessage(UseMessageParams("快照已删除"))
                    }
                }, shape = RoundedCornerShape(4.dp), content = Singletons.confirmDeleteButtonContent)
            },
            dismissButton = {
                Button(onClick = { showDelete = false }, shape = RoundedCornerShape(4.dp), content = Singletons.cancelDeleteButtonContent)
            },
            title = Singletons.deleteDialogTitle,
            text = Singletons.deleteDialogText,
        )
    }
}
