/*
 * Renders the discount management screen: a list of discounts, where each item shows its name, an
 * inactive marker, its type, the threshold price, the gifted good or the reduction amount, and any
 * remark. Each item lets the user edit it or delete it after confirming. Editing is handed to the
 * caller through onEdit. Deletion goes through discountVM.deleteDiscount, and its callback closes
 * the dialog and shows a message through the file-level messager set by setDiscountMessager. The
 * list collects discountVM.discountList and switches between a grid and a single column by screen
 * width. A pull-to-refresh reloads the data through getDiscountList.
 */
package com.example.comiexhibitionhelper.ui.pages.goods

import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.comiexhibitionhelper.data.model.Discount
import com.example.comiexhibitionhelper.data.model.DiscountVM
import com.example.comiexhibitionhelper.service.priceFormat
import com.example.comiexhibitionhelper.service.smartTheme
import com.example.comiexhibitionhelper.ui.components.GoodImage
import com.example.comiexhibitionhelper.ui.components.RoundIcon
import com.example.comiexhibitionhelper.ui.components.RoundIconButton
import com.example.comiexhibitionhelper.ui.components.SwipeRefreshBox
import com.example.comiexhibitionhelper.ui.components.SwipeRefreshType
import com.example.comiexhibitionhelper.ui.components.UseMessageParams
import com.example.comiexhibitionhelper.ui.components.useAndroidScope
import compose.icons.FontAwesomeIcons
import compose.icons.fontawesomeicons.Solid
import compose.icons.fontawesomeicons.solid.Gift
import compose.icons.fontawesomeicons.solid.Minus
import compose.icons.fontawesomeicons.solid.YenSign

/**
 * 优惠管理页面的全局提示器
 */
private var discountMessager: ((UseMessageParams) -> Unit)? = null

/**
 * 注册优惠管理页面的提示器
 */
fun setDiscountMessager(messager: (UseMessageParams) -> Unit) {
    // There is one slot for the whole file, so a later registration replaces the earlier one. The
    // delete callback reads it only when a deletion completes, so a messager registered after the
    // items are composed is still used. While it is null, the success message is skipped because
    // of the ?.invoke.
    discountMessager = messager
}

/**
 * 优惠信息展示项
 * 
 * 显示单个优惠信息，包含编辑和删除功能
 */
@Composable
fun DiscountManageListItem(
    discount: Discount, 
    discountVM: DiscountVM,
    onEdit: (Discount) -> Unit
) {
    // Controls whether this item's delete dialog is shown. It is remembered per item composition,
    // so it resets to false when the item leaves composition.
    val openConfirmMessage = remember { mutableStateOf(false) }
    
    // A long press opens the editor, just like the edit button. The empty onClick still gives a
    // tap its indication but does nothing else.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .combinedClickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = LocalIndication.current,
                onLongClick = { onEdit(discount) },
                onClick = {}
            ),
        shape = RoundedCornerShape(4.dp),
        color = smartTheme(MaterialTheme.colorScheme.surface, Color.White),
        shadowElevation = 3.dp
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // 商品图片（仅满赠类型显示）
            if (discount.type == 1 && !discount.good?.img.isNullOrEmpty()) {
                // The image appears only for type 1 with a non-empty image. The isNullOrEmpty
                // check above returns false only when good is non-null, which is what the !!
                // relies on.
                GoodImage(
                    img = discount.good!!.img,
                    size = 80.dp,
                    corner = 6.dp,
                    modifier = Modifier.padding(end = 12.dp)
                )
            }

            // 优惠信息主体
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .padding(start = 6.dp, top = 6.dp, bottom = 6.dp)
            ) {
                // 优惠名称和状态
                Row(
                    modifier = Modifier
                        .fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(discount.name)
                    // The red suffix appears only when isActive is false; active discounts show
                    // just the name.
                    if (!discount.isActive) {
                        Text(
                            text = " (已停用)",
                            color = Color.Red,
                            fontSize = 3.5.em
                        )
                    }
                }

                // 优惠类型和条件
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // 优惠类型图标
                    val typeIcon = if (discount.type == 1) FontAwesomeIcons.Solid.Gift else FontAwesomeIcons.Solid.Minus
                    // Only type 1 maps to the gift label, icon and green colour. Every other
                    // value, including 2, gets the reduction label and orange. The detail rows
                    // below test type 1 and type 2 separately, so a type outside those two shows
                    // the reduction label but no detail line.
                    val typeText = if (discount.type == 1) "满赠" else "满减"
                    val typeColor = if (discount.type == 1) Color(0xFF4CAF50) else Color(0xFFFF9800)
                    
                    // This row takes half of the row's width, and the threshold row after it fills
                    // what is left.
                    Row(
                        modifier = Modifier.fillMaxWidth(0.5f),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // RoundIcon receives the typeIcon and typeColor chosen above.
                        RoundIcon(
                            icon = typeIcon,
                            color = typeColor
                        )
                        Text(
                            text = typeText,
                            modifier = Modifier.padding(start = 4.dp),
                            fontSize = 4.em
                        )
                    }
                    
                    // 满额条件
                    Row(
                        modifier = Modifier
                            .fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        RoundIcon(
                            icon = FontAwesomeIcons.Solid.YenSign,
                            color = Color(0xFFE46207)
                        )
                        // The threshold is formatted by priceFormat and prefixed with 满, so a
                        // conditionPrice of 100 reads as 满 followed by the formatted 100.
                        Text(
                            text = "满" + priceFormat(discount.conditionPrice),
                            modifier = Modifier.padding(start = 4.dp),
                            fontSize = 4.em
                        )
                    }
                }

                // 满赠信息
                if (discount.type == 1 && discount.good != null) {
                    // discount.good is used without !! here, relying on the smart cast from the
                    // null check in the enclosing if.
                    Text(
                        text = "赠送: ${discount.good.name} x${discount.goodNum}",
                        color = Color.Gray,
                        fontSize = 4.em
                    )
                }

                // 减免金额信息
                if (discount.type == 2 && discount.reductionPrice != null) {
                    // The reduction line appears only for type 2 with a non-null reductionPrice. A
                    // type-2 discount without one shows no amount.
                    Text(
                        text = "减免: ${priceFormat(discount.reductionPrice)}",
                        color = Color.Gray,
                        fontSize = 4.em
                    )
                }

                // 备注信息
                if (!discount.remark.isNullOrEmpty()) {
                    // The remark line is hidden when remark is null or empty.
                    Text(
                        text = "备注: ${discount.remark}",
                        color = Color.Gray,
                        fontSize = 3.5.em
                    )
                }
            }
            
            // 编辑和删除按钮
            Row(
                modifier = Modifier
                    .padding(end = 6.dp)
                    .requiredWidth(85.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The edit button calls the same onEdit as the long press, passing this item's
                // discount.
                RoundIconButton(
                    icon = Icons.Filled.Edit,
                ) {
                    onEdit(discount)
                }
                Spacer(Modifier.width(6.dp))
                RoundIconButton(
                    icon = Icons.Filled.Delete,
                    color = smartTheme(Color.LightGray, Color.Gray)
                ) {
                    // This only opens the confirm dialog; nothing is deleted until the user
                    // confirms there.
                    openConfirmMessage.value = true
                }
            }
        }

        // 删除确认弹窗
        if (openConfirmMessage.value) {
            // useAndroidScope wraps the delete call and returns loading, a state read to disable
            // the confirm button, and confirm, which starts the block. The block deletes by the
            // discount's id. Its completion callback closes the dialog and shows the 180dp-wide
            // success message.
            val (loading, confirm) = useAndroidScope {
                discountVM.deleteDiscount(discount.id!!) {
                    openConfirmMessage.value = false
                    discountMessager?.invoke(UseMessageParams("优惠已删除", 180.dp))
                }
            }

            // Dismissing the dialog, by tapping outside or by pressing cancel, clears the flag
            // without deleting anything.
            AlertDialog(
                onDismissRequest = { openConfirmMessage.value = false },
                confirmButton = {
                    Button(
                        onClick = { confirm() },
                        enabled = !loading.value,
                        shape = RoundedCornerShape(4.dp)
                    ) {
                        // The confirm button is enabled only while loading.value is false, so it
                        // cannot be pressed again while a delete started from it is still loading.
                        Text("确定")
                    }
                },
                dismissButton = {
                    Button(
                        onClick = { openConfirmMessage.value = false },
                        shape = RoundedCornerShape(4.dp)
                    ) {
                        Text("取消")
                    }
                },
                title = { Text("提示") },
                text = { Text("确定要删除该优惠吗？") },
                shape = RoundedCornerShape(6.dp),
                containerColor = smartTheme(MaterialTheme.colorScheme.surface, Color.White)
            )
        }
    }
}

/**
 * 优惠信息列表
 */
@Composable
fun DiscountManageList(
    discountVM: DiscountVM = viewModel(),
    onEdit: (Discount) -> Unit
) {
    // The column's scroll state is taken from the view model rather than remembered here, so it
    // stays with the view model. The grid below uses rememberLazyGridState, which is local to this
    // composition.
    val discountListState = discountVM.discountListState
    val discountList by discountVM.discountList.collectAsState()
    
    // 检查屏幕配置，宽屏使用网格布局
    val configuration = LocalConfiguration.current
    // A width of 600dp or more counts as wide and uses the grid. The column count is max(2, width
    // / 360): 600dp gives 1, raised to 2; 1079dp gives 2; 1080dp gives 3.
    val isDesktop = configuration.screenWidthDp >= 600
    // 自适应列数：每 360dp 一列，至少 2 列
    val columnCount = maxOf(2, configuration.screenWidthDp / 360)

    // SwipeRefreshBox passes in unload to end its refresh state. unload is given both as
    // getDiscountList's callback and to the returned object's finally.
    val onRefresh: ((() -> Unit) -> Unit) = { unload ->
        discountVM.getDiscountList { unload() }.finally { unload() }
    }

    // Both layouts sit inside the same rolling swipe-refresh box, so pull-to-refresh works in grid
    // and column mode alike.
    SwipeRefreshBox(onRefresh, type = SwipeRefreshType.Rolling) {
        if (isDesktop) {
            // 宽屏使用网格布局
            LazyVerticalGrid(
                columns = GridCells.Fixed(columnCount),
                modifier = Modifier
                    .fillMaxWidth()
                    .fillMaxHeight(),
                state = rememberLazyGridState(),
                contentPadding = PaddingValues(10.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Grid cells are keyed by discount id so that per-item state, such as the open
                // dialog flag, follows its discount when the list changes. A null id falls back to
                // 0.
                items(
                    items = discountList,
                    key = { it.id ?: 0 }
                ) { discount ->
                    DiscountManageListItem(
                        discount = discount, 
                        discountVM = discountVM,
                        onEdit = onEdit
                    )
                }
            }
        } else {
            // 窄屏使用列表布局
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .fillMaxHeight(),
                state = discountListState
            ) {
                // The index from itemsIndexed is ignored. Keys and item content match the grid
                // branch, so both layouts render identical items.
                itemsIndexed(
                    items = discountList,
                    key = { _, discount -> discount.id ?: 0 }
                ) { _, discount ->
                    DiscountManageListItem(
                        discount = discount, 
                        discountVM = discountVM,
                        onEdit = onEdit
                    )
                }
            }
        }
    }
}
