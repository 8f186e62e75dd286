/*
 * Shows one ticket's detail and the actions on it. StatisticsDetailPage reads the ticket and its
 * goods lines from the StatisticsDetail view model and puts four tooltip icon actions in the top
 * bar. Three remembered flags open the QR, print-confirm and add-good dialogs. Printing goes
 * through requestPrinterPermissions to BlueToothVM on the IO dispatcher. A snapshot is created or
 * overridden in SnapshotVM depending on whether its id is already listed, and an added good goes
 * through StatisticsDetail, then updates the Statistics row and reloads goods.
 * StatisticsDetailList lays out summary, goods lines and gift lines as a grid or a list by screen
 * width, each line in a DetailCard.
 */
package com.example.comiexhibitionhelper.ui.pages.statistics.detail

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.TooltipScope
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.drake.net.utils.scope
import com.example.comiexhibitionhelper.data.model.AppUIContext
import com.example.comiexhibitionhelper.data.model.BlueToothVM
import com.example.comiexhibitionhelper.data.model.DiscountTicketGood
import com.example.comiexhibitionhelper.data.model.GlobalStore
import com.example.comiexhibitionhelper.data.model.Good
import com.example.comiexhibitionhelper.data.model.GoodsModel
import com.example.comiexhibitionhelper.data.model.SnapshotItem
import com.example.comiexhibitionhelper.data.model.SnapshotState
import com.example.comiexhibitionhelper.data.model.SnapshotVM
import com.example.comiexhibitionhelper.data.model.Statistics
import com.example.comiexhibitionhelper.data.model.StatisticsDetail
import com.example.comiexhibitionhelper.data.model.Ticket
import com.example.comiexhibitionhelper.data.model.TicketGood
import com.example.comiexhibitionhelper.data.model.TicketSnapshot
import com.example.comiexhibitionhelper.data.static_.StaticColors
import com.example.comiexhibitionhelper.service.formatDate
import com.example.comiexhibitionhelper.service.priceFormat
import com.example.comiexhibitionhelper.service.smartTheme
import com.example.comiexhibitionhelper.ui.components.LazyColumnSpacers
import com.example.comiexhibitionhelper.ui.components.QrDialog
import com.example.comiexhibitionhelper.ui.components.UseMessageParams
import com.example.comiexhibitionhelper.ui.components.requestPrinterPermissions
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import com.example.comiexhibitionhelper.ui.pages.statistics.detail.ComposableSingletonsStatisticsDetailPageKt as Singletons

/**
 * 账单明细: the ticket chosen on the statistics page (StatisticsDetail), its goods and gifts; print
 * it, make its snapshot, show its QR, add goods to it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StatisticsDetailPage(context: AppUIContext) {
    // StatisticsDetailList also asks viewModel for StatisticsDetail. Under one ViewModelStoreOwner
    // both calls get the same instance, so that list shows the ticket this page acts on.
    val detail = viewModel<StatisticsDetail>()
    val statistics = viewModel<Statistics>()
    val goodsModel = viewModel<GoodsModel>()
    val snapshotVM = viewModel<SnapshotVM>()
    val blueToothVM = viewModel<BlueToothVM>()
    // ticket stays null until StatisticsDetail supplies one. The snapshot action and the QR dialog
    // check for null, while printing passes the value on as it is.
    val ticket by detail.ticket.collectAsState()
    val ticketGoods by detail.ticketGoodList.collectAsState()
    val goods by goodsModel.goodList.collectAsState()
    // The three flags live only through remember, so recreating the activity drops them and closes
    // any open dialog.
    val showQrDialog = remember { mutableStateOf(false) }
    val showPrintDialog = remember { mutableStateOf(false) }
    val showAddDialog = remember { mutableStateOf(false) }

    // print is the function requestPrinterPermissions returns for this lambda, and only the print
    // dialog's confirm button calls it. The lambda reads ticket through its State when it runs, so
    // it prints the ticket current at that moment.
    val print = requestPrinterPermissions {
        // withContext(Dispatchers.IO) runs printTicket and its Bluetooth I/O off the main thread,
        // inside the coroutine that scope starts.
        scope { withContext(Dispatchers.IO) { blueToothVM.printTicket(ticket, context) } }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = Singletons.billDetailTitle,
                modifier = Modifier.shadow(6.dp),
                navigationIcon = {
                    IconButton(onClick = { context.controller.popBackStack() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
                    }
                },
                actions = {
                    DetailAction(Singletons.printTooltip, Singletons.printIcon) {
                        // The print icon only opens a confirmation; nothing is printed until that
                        // dialog's confirm button is pressed.
                        showPrintDialog.value = true
                    }
                    DetailAction(Singletons.snapshotTooltip, Singletons.snapshotIcon) {
                        // With no ticket loaded the snapshot icon does nothing. Otherwise the
                        // snapshot is built from the goods lines collected in this composition.
                        ticket?.let { t ->
                            makeSnapshot(t, ticketGoods, snapshotVM) {
                                // The message appears only from makeSnapshot's onDone, which is
                                // handed to SnapshotVM as its completion callback.
                                context.useMessage(UseMessageParams("快照已生成", 180.dp))
                            }
                        }
                    }
                    DetailAction(Singletons.qrCodeTooltip, Singletons.qrCodeIcon) {
                        showQrDialog.value = true
                    }
                    DetailAction(Singletons.addItemTooltip, Singletons.addItemIcon) {
                        showAddDialog.value = true
                    }
                }
            )
        },
        content = Singletons.pageContent
    )

    // Copying the delegated ticket into a plain local lets Kotlin smart-cast it to non-null below,
    // which it cannot do on a by-delegated property.
    val current = ticket
    // The QR dialog gets the ticket id as text, the creation time and one name/number array per
    // goods line. Two of a good named 徽章 become arrayOf("徽章", "2").
    if (showQrDialog.value && current != null) {
        QrDialog(
            current.id.toString(),
            current.createTime,
            ticketGoods.map { arrayOf(it.good.name, it.number.toString()) },
            onDismissRequest = { showQrDialog.value = false })
    }
    if (showPrintDialog.value) {
        // Confirm clears the flag before calling print(), so the dialog is gone while permissions
        // are requested and printing runs. Dismiss and an outside tap only clear the flag.
        AlertDialog(
            onDismissRequest = { showPrintDialog.value = false },
            title = Singletons.printDialogTitle,
            text = Singletons.printDialogText,
            confirmButton = {
                Button(
                    onClick = {
                        showPrintDialog.value = false
                        print()
                    },
                    shape = RoundedCornerShape(4.dp),
                    content = Singletons.confirmButtonContent
                )
            },
            dismissButton = {
                Button(
                    onClick = { showPrintDialog.value = false },
                    shape = RoundedCornerShape(4.dp),
                    content = Singletons.cancelPrintButtonContent
                )
            },
        )
    }
    // The dialog leaves the composition whenever the flag is false, so its remembered good and
    // number start fresh each time it opens.
    if (showAddDialog.value) {
        // Confirming does not close the dialog by itself; it closes only here, after addTicketGood
        // reports the updated ticket t. If that callback never runs, the dialog stays open.
        AddTicketGoodDialog(goods, showAddDialog) { good, number ->
            detail.addTicketGood(good, number) { t ->
                showAddDialog.value = false
                // Passing t's id, total and goods to Statistics brings that ticket's row on the
                // statistics list in line with the added good.
                statistics.updateTicketTotalAndNumber(t.id, t.total, t.ticketGoods)
                // Reloads the goods list that, through goodsModel.goodList, feeds the add dialog's
                // dropdown.
                goodsModel.getGoodList()
                context.useMessage(UseMessageParams("单据商品已添加", 180.dp))
            }
        }
    }
}

/**
 * One top bar action: an icon button under a plain tooltip, each with its own remembered tooltip
 * state.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun DetailAction(
    tooltip: @Composable TooltipScope.() -> Unit,
    icon: @Composable () -> Unit,
    onClick: () -> Unit,
) {
    TooltipBox(
        positionProvider = TooltipDefaults.rememberPlainTooltipPositionProvider(),
        tooltip = tooltip,
        state = rememberTooltipState()
    ) {
        IconButton(onClick = onClick, content = icon)
    }
}

/**
 * The ticket's snapshot (its id is the QR prefix and the ticket id, as on saving a ticket): a new
 * one, or the one with that id overridden.
 */
private fun makeSnapshot(ticket: Ticket, ticketGoods: List<TicketGood>, snapshotVM: SnapshotVM, onDone: () -> Unit) {
    // The id joins the QR prefix and the ticket id as text; with a prefix "T" and ticket 7 it is
    // "T7".
    val snapshotId = GlobalStore.getQrcodePrefix() + ticket.id
    // Every snapshot built here starts in the New state and keeps the ticket's creation time. Each
    // goods line becomes one item carrying the snapshot id and the good's name, number, id and
    // uuid.
    val snapshot = TicketSnapshot(
        snapshotId,
        SnapshotState.New.value,
        ticket.createTime,
        ticketGoods.map { SnapshotItem(null, snapshotId, it.good.name, it.number, it.good.id, it.good.uuid) }
    )
    // The choice rests on the snapshots snapshotVM holds at this moment, not on a new query: an id
    // already listed is overridden, otherwise a new snapshot is created.
    if (snapshotVM.snapshotList.value.any { it.id == snapshotId }) {
        snapshotVM.overrideSnapshot(snapshot, onDone)
    } else {
        snapshotVM.createSnapshot(snapshot, success = onDone)
    }
}

/** 添加单据商品: a good and a number of it. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun AddTicketGoodDialog(goods: List<Good>, show: MutableState<Boolean>, onConfirm: (Good, Int) -> Unit) {
    // good stays null until a menu entry is picked, and the confirm button stays disabled while it
    // does.
    var good by remember { mutableStateOf<Good?>(null) }
    var number by remember { mutableStateOf("1") }
    var expanded by remember { mutableStateOf(false) }
    // count is what confirm checks and sends. Empty text gives 0, and digits past the Int range,
    // such as "99999999999", make toIntOrNull return null, also 0, so confirm stays disabled.
    val count = number.toIntOrNull() ?: 0
    // Confirm hands the chosen good and count to onConfirm and leaves closing to the caller.
    // Dismiss and an outside tap close the dialog through show.
    AlertDialog(
        onDismissRequest = { show.value = false },
        title = Singletons.addItemTooltipText,
        text = {
            Column {
                ExposedDropdownMenuBox(expanded = expanded, onExpandedChange = { expanded = it }) {
                    // Read-only with an empty onValueChange, the field only shows the picked name.
                    // The PrimaryNotEditable anchor makes a tap on it open the menu.
                    OutlinedTextField(
                        value = good?.name ?: "",
                        onValueChange = {},
                        readOnly = true,
                        label = Singletons.itemHeader,
                        trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded) },
                        modifier = Modifier.menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable).fillMaxWidth(),
                    )
                    ExposedDropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                        // There is one entry per good in list order, and picking one sets it and
                        // closes the menu. With no goods the menu is empty and nothing can be
                        // confirmed.
                        goods.forEach {
                            DropdownMenuItem(text = { Text(it.name) }, onClick = {
                                good = it
                                expanded = false
                            })
                        }
                    }
                }
                // Non-digits are dropped as they are typed, so "-3" becomes "3" and "1.5" becomes
                // "15"; the number can never be negative.
                OutlinedTextField(
                    value = number,
                    onValueChange = { number = it.filter(Char::isDigit) },
                    label = Singletons.quantityHeader,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
                )
            }
        },
        confirmButton = {
            Button(
                onClick = { good?.let { onConfirm(it, count) } },
                enabled = good != null && count > 0,
                shape = RoundedCornerShape(4.dp),
                content = Singletons.confirmButtonContent
            )
        },
        dismissButton = {
            Button(
                onClick = { show.value = false },
                shape = RoundedCornerShape(4.dp),
                content = Singletons.cancelButtonContent
            )
        },
    )
}

/** The ticket's figures above its lines: id, time, total and reduction. */
@Composable
private fun TicketSummary(ticket: Ticket) {
    Column(modifier = Modifier.padding(vertical = 6.dp)) {
        Text("单据ID: ${ticket.id}", style = MaterialTheme.typography.titleMedium)
        Text(formatDate(ticket.createTime))
        Text("金额: ${priceFormat(ticket.total)}", color = StaticColors.PriceHighlight.value, fontWeight = FontWeight.Bold)
        // The reduction line appears only for a positive reduction; null or 0 shows nothing.
        if (ticket.reductionPrice != null && ticket.reductionPrice > 0) {
            Text("满减优惠: -¥${priceFormat(ticket.reductionPrice)}", color = Color.Red)
        }
    }
}

/** The ticket's goods lines, then its gifts: a grid on wide screens, a list otherwise. */
@Composable
fun StatisticsDetailList() {
    val detail = viewModel<StatisticsDetail>()
    val ticket by detail.ticket.collectAsState()
    val ticketGoods by detail.ticketGoodList.collectAsState()
    val discountGoods by detail.discountTicketGoodList.collectAsState()
    val configuration = LocalConfiguration.current
    // Layout follows the current configuration's width: a grid from 600 dp up, a list below that.
    // The grid has one column per 360 dp but at least two, so 600 dp gives 2 and 1080 dp gives 3.
    if (configuration.screenWidthDp >= 600) {
        LazyVerticalGrid(
            columns = GridCells.Fixed(max(2, configuration.screenWidthDp / 360)),
            modifier = Modifier.fillMaxWidth().fillMaxHeight(),
            contentPadding = PaddingValues(10.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            val goodContent = TicketGridItemContent(ticketGoods)
            val giftContent = DiscountGridItemContent(discountGoods)
            // The summary spans the whole grid row, so the goods start on the line below it. With
            // no ticket the summary is left out and the goods still show.
            ticket?.let { item(span = { GridItemSpan(maxLineSpan) }) { TicketSummary(it) } }
            // Items go by index, goods lines first and gifts after, each index looked up in the
            // list captured when this content ran.
            items(ticketGoods.size) { goodContent(this, it) }
            items(discountGoods.size) { giftContent(this, it) }
        }
    } else {
        LazyColumn(modifier = Modifier.fillMaxWidth().fillMaxHeight()) {
            val goodContent = TicketIndexedItemContent(ticketGoods)
            ticket?.let { item { TicketSummary(it) } }
            items(ticketGoods.size) { goodContent(this, it) }
            // In the list each gift becomes its own item through a forEach rather than by index,
            // and LazyColumnSpacers receives the count of goods lines.
            discountGoods.forEach { item { LazyColumnSpacers(ticketGoods.size) { DiscountGoodItemLambda(it)() } } }
        }
    }
}

@Composable
private fun DetailCard(content: @Composable () -> Unit) {
    // Each line sits in this card. The Row's SpaceBetween puts the first child at the left and the
    // last at the right, which is how the name column and the amount are placed.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(4.dp),
        colors = CardDefaults.cardColors(containerColor = smartTheme(MaterialTheme.colorScheme.surface, Color.White)),
        elevation = CardDefaults.cardElevation(defaultElevation = 3.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) { content() }
    }
}

/** One goods line: name, unit price × number, and its amount. */
@Composable
fun StatisticsDetailListItem(ticketGood: TicketGood) {
    DetailCard {
        Column {
            Text(ticketGood.good.name, style = MaterialTheme.typography.titleMedium)
            Text("${priceFormat(ticketGood.good.price)} × ${ticketGood.number}")
        }
        // The amount is the good's unit price times the line's number; 12.5 × 2 gives 25.0 before
        // priceFormat.
        Text(
            priceFormat(ticketGood.good.price * ticketGood.number),
            color = StaticColors.PriceHighlight.value,
            fontWeight = FontWeight.Bold
        )
    }
}

/** One gift line (满赠): name and number. */
@Composable
fun DiscountTicketGoodDetailItem(discountGood: DiscountTicketGood) {
    DetailCard {
        Column {
            Text(discountGood.good.name, style = MaterialTheme.typography.titleMedium)
            Text("满赠商品", color = Color(0xFFE65100))
        }
        // Gift lines show a count but no amount.
        Text("× ${discountGood.number}")
    }
}
