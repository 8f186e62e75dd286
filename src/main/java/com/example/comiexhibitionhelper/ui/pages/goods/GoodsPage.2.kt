package com.example.comiexhibitionhelper.ui.pages.goods

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.example.comiexhibitionhelper.data.model.Good
import com.example.comiexhibitionhelper.data.model.GoodsModel
import com.example.comiexhibitionhelper.data.model.Statistics
import com.example.comiexhibitionhelper.data.model.TicketsModel
import com.example.comiexhibitionhelper.service.priceFormat
import com.example.comiexhibitionhelper.service.smartTheme
import com.example.comiexhibitionhelper.ui.components.GoodImage
import com.example.comiexhibitionhelper.ui.components.RoundIcon
import com.example.comiexhibitionhelper.ui.components.RoundIconButton
import com.example.comiexhibitionhelper.ui.components.useAndroidScope
import compose.icons.FontAwesomeIcons
import compose.icons.fontawesomeicons.Solid
import compose.icons.fontawesomeicons.solid.Warehouse
import compose.icons.fontawesomeicons.solid.YenSign

// Composable content of a single good's list row: its image, name, price, stock, and the
// batch checkbox, edit and delete controls, plus the form dialog and the delete confirmation dialog.
@Composable
private fun goodManageListItemContent(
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
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The image is skipped when img is null or empty, and the text column then starts at the
        // row's edge.
        good.img.let {
            if (!it.isNullOrEmpty()) GoodImage(
                good.img,
                80.dp,
                8.dp,
                Modifier.padding(end = 12.dp)
            )
        }

        // weight(1f) gives the text column whatever width is left after the optional image and the
        // fixed control area.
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
                // The price takes half of the line, and the stock, when shown, fills the other
                // half.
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

                // Stock is shown only for goods with no setIds. The same test is passed to
                // FormDialog below, so both places must keep the same rule.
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
        // The control area has a fixed width of 85dp, so swapping between the checkbox and the
        // edit/delete buttons does not shift the text column.
        Row(
            modifier = Modifier.padding(start = 0.dp, top = 0.dp, end = 6.dp, bottom = 0.dp).requiredWidth(85.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Batch mode shows the checkbox and hides edit/delete. The two AnimatedVisibility
            // blocks use opposite conditions, so only one set is visible once the animation ends.
            AnimatedVisibility(isBatchModeOn.value) {
                // The change callback is remembered per goods and good, so it is rebuilt whenever
                // the row is bound to a different good.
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
                    // This button only opens the confirmation dialog. The deletion itself runs
                    // from the dialog's confirm button.
                    RoundIconButton(
                        Icons.Filled.Delete,
                        containerColor = smartTheme(
                            Color.LightGray,
                            Color.Gray
                        ),
                        onClick = remember { { showDeleteConfirm.value = true } },
                    )
                }
            }
        }
    }
    // The remember keys list every value goodFormScope captures, so the submit lambda never works
    // on stale goods, good or form.
    FormDialog(
        GoodFormModalReturn(form, openState, reset, onEdit),
        tickets,
        good.setIds.isNullOrEmpty(),
        remember(goods, good, form, reset, openState, tickets, statistics) { { goodFormScope(goods, good, form, reset, openState, tickets, statistics) } },
    )
    if (showDeleteConfirm.value) {
        // The delete callback is rebuilt when goods, good or tickets change. The confirm button
        // reads lock to stay disabled while lock is true.
        val (lock, callback) = useAndroidScope(
            remember(goods, good, tickets) {
                {
                    goodDeleteScope(goods, good, showDeleteConfirm, tickets)
                }
            })
        // Confirming is allowed only when good.ticketGoods is null or empty. A good that still has
        // ticketGoods entries cannot be deleted from this dialog.
        AlertDialog(
            onDismissRequest = remember { { showDeleteConfirm.value = false } },
            confirmButton = {
                Button(
                    shape = RoundedCornerShape(4.dp),
                    enabled = good.ticketGoods.isNullOrEmpty() && !lock.value,
                    onClick = remember(callback) { { callback() } }) { }
            },
            dismissButton = {
                Button(
                    shape = RoundedCornerShape(4.dp),
                    onClick = remember { { showDeleteConfirm.value = false } }) { }
            },
            title = { },
            text = { },
            shape = RoundedCornerShape(6.dp),
            containerColor = smartTheme(MaterialTheme.colorScheme.surface, Color.White)
        )
    }

}
