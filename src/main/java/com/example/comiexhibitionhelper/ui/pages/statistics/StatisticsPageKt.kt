package com.example.comiexhibitionhelper.ui.pages.statistics

import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.comiexhibitionhelper.data.model.GoodsModel
import com.example.comiexhibitionhelper.data.model.Statistics
import com.example.comiexhibitionhelper.data.model.StatisticsEventHooks
import com.example.comiexhibitionhelper.data.model.Ticket
import com.example.comiexhibitionhelper.service.EventHook
import com.example.comiexhibitionhelper.service.smartTheme
import com.example.comiexhibitionhelper.ui.components.UseMessageParams
import kotlinx.coroutines.Job

/**
 * This is shared by every TicketListItem in this file. While it is null, the `?.invoke` calls show
 * no message at all.
 */
private var messager: ((UseMessageParams) -> Job)? = null

// One ticket row: click shows the remark, long click edits it
@Composable
fun TicketListItem(
    ticket: Ticket
) {
    val statisticsVM = viewModel<Statistics>()
    val goodsVM = viewModel<GoodsModel>()
    var isShowDeleteDialog by remember { mutableStateOf(false) }
    // This is kept as a MutableState rather than a delegate because DropdownMenuBox receives it
    // and can change it itself.
    val isShowMenu = remember { mutableStateOf(false) }
    var isShowRemarkDialog by remember { mutableStateOf(false) }
    var remarkDialogType by remember { mutableStateOf<RemarkDialogType>(RemarkDialogType.Check) }
    val toStatisticsDetail = EventHook(StatisticsEventHooks.toStatisticsDetail.value)

    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .combinedClickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = LocalIndication.current,
                onLongClick = {
                    remarkDialogType = RemarkDialogType.Edit
                    isShowRemarkDialog = true
                },
                onClick = {
                    if (ticket.remark?.isNotEmpty() == true) {
                        // A click opens the read-only view only when there is a remark. A long
                        // click opens the editor even for an empty remark.
                        remarkDialogType = RemarkDialogType.Check
                        isShowRemarkDialog = true
                    }
                }
            ),
        shape = RoundedCornerShape(4.dp),
        color = smartTheme(MaterialTheme.colorScheme.surface, Color.White),
        shadowElevation = 3.dp,
    ) {
        // Plain delete removes the ticket at once. Its message offers an undo that adds the same
        // ticket back.
        DropdownMenuBox(
            isShowMenu = isShowMenu,
            menuItems = {
                DropdownMenuItem(
                    onClick = {
                        statisticsVM.deleteTicket(ticket)
                        isShowMenu.value = false
                        messager?.invoke(
                            UseMessageParams(
                                "删除成功",
                                actionLabel = "取消",
                                onActionPerformed = {
                                    statisticsVM.addTicket(ticket)
                                }
                            )
                        )
                    },
                    text = { Text("删除") },
                )
                DropdownMenuItem(
                    onClick = {
                        isShowDeleteDialog = true
                        isShowMenu.value = false
                    },
                    text = { Text("删除改配") },
                )
            }
        ) {
            ListItem(
                overlineContent = {
                    Row {
                        VerticalDivider(
                            modifier = Modifier
                                .padding(end = 8.dp)
                                .height(18.dp)
                        )
                        Text(ticket.eventName)
                    }
                },
                headlineContent = {
                    Text(stringResource(ticket.goods.goodsNameResId))
                },
                supportingContent = {
                    Column {
                        if (ticket.remark?.isNotEmpty() == true) {
                            Row {
                                Text("备注：")
                            }
                            Row {
                                // The remark is read from the ticket again here, so `!!` is
                                // needed. The non-empty check above is what makes it expected to
                                // be non-null.
                                Text(ticket.remark!!)
                            }
                        }
                        Row {
                            Text("配箱成功数量：${ticket.successCount}")
                        }
                        Row {
                            // Speed is usedTime over successCount. For example, 125 over 50 gives
                            // 2.50 seconds each. A zero count shows 0 instead of dividing by zero.
                            Text("配箱速度：${(if (ticket.successCount > 0) (ticket.usedTime * 1f) / ticket.successCount else 0f).toFixed(2)} 秒/个")
                        }
                    }
                },
                trailingContent = {
                    Text("${ticket.number}\n${formatTimestamp(ticket.timestamp)}")
                },
            )
        }

        if (isShowRemarkDialog) {
            // A null remark is passed as an empty string. The confirmed text replaces the ticket's
            // remark by id.
            RemarkDialog(
                position = ticket.position,
                remark = ticket.remark ?: "",
                onConfirm = {
                    statisticsVM.updateTicket(
                        ticketId = ticket.id,
                        remark = it,
                    )
                    messager?.invoke(UseMessageParams("备注成功"))
                    isShowRemarkDialog = false
                },
                onCancel = {
                    isShowRemarkDialog = false
                },
                type = remarkDialogType,
                modifier = Modifier
                    .fillMaxWidth(0.9f)
                    .fillMaxHeight(0.5f)
            )
        }

        // This dialog is always composed and shown through isShow, unlike RemarkDialog, which is
        // only composed while it is open.
        DeleteTicketDialog(
            isShow = isShowDeleteDialog,
            onDelete = {
                goodsVM.receipts.forEach { (goods, receipts) ->
                    receipts.forEachIndexed { index, receipt ->
                        val max = receipt.receiptMax
                        if (max > 0) {
                            // With a positive receiptMax, the ticket is deleted only while
                            // receiptCount is below it; for example max 5 and count 5 gives an
                            // empty range, so nothing is deleted for that receipt. The index i is
                            // unused, and the body runs at most once because it returns on a
                            // match.
                            for (i in 0 until (max - receipt.receiptCount)) {
                                if (ticket.goods == goods && ticket.position in receipt.receiptRange) {
                                    statisticsVM.deleteTicket(ticket)
                                    messager?.invoke(
                                        UseMessageParams(
                                            "删除成功",
                                            actionLabel = "取消",
                                            onActionPerformed = {
                                                statisticsVM.addTicket(ticket)
                                            }
                                        )
                                    )
                                    isShowDeleteDialog = false
                                    // This label leaves the receipt loop of the current goods
                                    // entry only; the outer forEach goes on with the next goods
                                    // entry.
                                    return@forEach
                                }
                            }
                        } else {
                            // A receipt with no positive maximum has no count check; matching
                            // goods and a position inside receiptRange are enough to delete.
                            if (ticket.goods == goods && ticket.position in receipt.receiptRange) {
                                statisticsVM.deleteTicket(ticket)
                                messager?.invoke(
                                    UseMessageParams(
                                        "删除成功",
                                        actionLabel = "取消",
                                        onActionPerformed = {
                                            statisticsVM.addTicket(ticket)
                                        }
                                    )
                                )
                                isShowDeleteDialog = false
                                return@forEach
                            }
                        }
                    }
                }
            },
            onCancel = {
                isShowDeleteDialog = false
            },
        )
    }
}
