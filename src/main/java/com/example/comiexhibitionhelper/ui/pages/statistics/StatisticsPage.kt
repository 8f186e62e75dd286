package com.example.comiexhibitionhelper.ui.pages.statistics

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Assignment
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import com.example.comiexhibitionhelper.data.model.GoodsModel
import com.example.comiexhibitionhelper.data.model.Statistics
import com.example.comiexhibitionhelper.data.model.Ticket
import com.example.comiexhibitionhelper.data.static_.StaticColors
import com.example.comiexhibitionhelper.service.EventHook
import com.example.comiexhibitionhelper.service.formatDate
import com.example.comiexhibitionhelper.service.priceFormat
import com.example.comiexhibitionhelper.service.smartTheme
import com.example.comiexhibitionhelper.ui.components.QrDialog
import com.example.comiexhibitionhelper.ui.components.RoundIcon
import com.example.comiexhibitionhelper.ui.components.RoundIconButton
import com.example.comiexhibitionhelper.ui.components.UseMessageParams
import com.example.comiexhibitionhelper.ui.components.useAndroidScope
import compose.icons.FontAwesomeIcons
import compose.icons.fontawesomeicons.Solid
import compose.icons.fontawesomeicons.solid.Calculator
import compose.icons.fontawesomeicons.solid.Coins
import compose.icons.fontawesomeicons.solid.Fingerprint
import kotlinx.coroutines.Job

// Message callback shared by the page's dialogs
private var messager: ((UseMessageParams) -> Job)? = null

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
    // SpaceBetween keeps the details at the start and pushes the action buttons to the end.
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
                            // Tapping the fingerprint icon is the only place in this row that
                            // opens the QR dialog.
                            RoundIcon(
                                FontAwesomeIcons.Solid.Fingerprint,
                                modifier = Modifier.clickable{showQrDialog.value = true},
                                color = MaterialTheme.colorScheme.primary,
                                size = 18.dp,
                            )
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
                            // The amount takes half of the width, and the count row fills whatever
                            // space is left.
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
                                // Item count is the sum of each purchased line's number plus each
                                // gift line's number, not the number of lines. For example,
                                // purchases of 3 and 1 with one gift of 2 show 6.
                                val purchaseCount = ticket.ticketGoods.fold(0) { acc, g ->
                                    acc + g.number
                                }
                                // Gift goods may be null, and then they add 0 to the count.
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
                            // Only reached when reductionPrice is non-null and above zero, so a
                            // zero or negative reduction shows no line.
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
                            // Only reached when the gift list is non-null and non-empty, which the
                            // non-null assertion below relies on.
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.Start,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // Shows how many gift entries there are, not the sum of their
                                // numbers, so it can differ from the gift part of the item count
                                // above.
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
            RoundIconButton(
                Icons.AutoMirrored.Filled.Assignment,
                clickHandler = { hook.trigger(ticket) }
            )
            Spacer(modifier = Modifier.width(6.dp))
            RoundIconButton(
                Icons.Filled.Delete,
                color = smartTheme(
                    dark = Color.LightGray,
                    light = Color.Gray
                )
            ) {
                // The delete button only opens the confirmation dialog. The deletion itself
                // happens in the dialog below.
                showDeleteDialog.value = true
            }
        }
    }
    // The QR dialog gets a name and number pair for each purchased line only, so gift goods are
    // not included.
    if (showQrDialog.value) {
        QrDialog(
            ticket.id.toString(),
            ticket.createTime,
            ticket.ticketGoods.map { arrayOf(it.good.name, it.number.toString()) },
            onDismissRequest = { showQrDialog.value = false })
    }
    if(showDeleteDialog.value){
        // 定义删除按钮点击事件
        val (loading, deleteTicket) = useAndroidScope {
            ticketAndroidScope(statistics, ticket, showDeleteDialog, model)
        }
        // Dismissing the dialog or tapping cancel only closes it, so nothing is deleted on those
        // paths.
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
    if(showRemarkDialog.value){
        // The messager may be null. Then the safe call skips the message, but the remark update
        // still counts as successful.
        RemarkDialog(
            show = showRemarkDialog,
            type = remarkDialogType.value,
            ticket = ticket,
            onSuccess = { messager?.invoke(UseMessageParams("备注已更新", 180.dp)) }
        )
    }
}
