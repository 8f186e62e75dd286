package com.example.comiexhibitionhelper.ui.pages.goods

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.TooltipState
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.unit.dp
import com.example.comiexhibitionhelper.data.model.GlobalStore
import com.example.comiexhibitionhelper.data.model.Good
import com.example.comiexhibitionhelper.data.model.GoodsModel
import com.example.comiexhibitionhelper.data.model.TicketsModel
import com.example.comiexhibitionhelper.service.DatabaseType
import com.example.comiexhibitionhelper.ui.components.SnackbarType
import com.example.comiexhibitionhelper.ui.components.UseMessageParams
import kotlinx.coroutines.Job

/**
 * Null until assigned; every call uses ?.invoke, so messages sent before then are dropped without
 * error.
 */
private var messager: ((UseMessageParams) -> Job)? = null

/** 通过二维码同步商品 */

private fun syncGoodsByQr(
    goodsModel: GoodsModel, ticketsModel: TicketsModel, data: String
) {
    // Only tag names are passed. Goods and tags are reloaded and the tickets model reset only on
    // success; a failed parse only shows a message.
    goodsModel.syncGoodsViaQr(data, ticketsModel.fullTagList.value.map { it.name }, onError = {
        messager?.invoke(UseMessageParams("\u89e3\u6790\u5931\u8d25\uff0c\u6570\u636e\u683c\u5f0f\u4e0d\u6b63\u786e\u6216\u5185\u5bb9\u8fc7\u5bc6"))
    }, onSuccess = {
        messager?.invoke(UseMessageParams("\u540c\u6b65\u5546\u54c1\u6210\u529f"))
        goodsModel.getGoodList()
        ticketsModel.getTagList_2()
        ticketsModel.reset()
    })
}

/** 检查选中的商品中是否含有套装 */

private fun checkSetGoods(
    loadingState: MutableState<Boolean>,
    showDialogState: MutableState<Boolean>,
    checkBoxStatus: State<SnapshotStateList<Good>>
) {
    // A good counts as a set when setIds is neither null nor empty, so an empty selection has no
    // sets and opens the dialog.
    val hasSet = checkBoxStatus.value.any { !it.setIds.isNullOrEmpty() }
    if (!hasSet) {
        // Loading is cleared before the dialog opens. When a set is found, loading and the dialog
        // are left unchanged.
        loadingState.value = false
        showDialogState.value = true
    } else messager?.invoke(UseMessageParams("\u9009\u62e9\u7684\u5546\u54c1\u4e2d\u542b\u6709\u5957\u88c5", type = SnackbarType.Warning))
}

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
            // The click only raises both flags; the reload and the animation run wherever these
            // states are observed.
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

private fun writeCheckedState(state: MutableState<Boolean>, newValue: Boolean) {
    state.value = newValue
}

/** 全选 */
private fun checkAllGoods(goodsModel: GoodsModel, trigger: MutableState<Boolean>) {
    // The trigger is always written false before the model call; clearAndTrigger keeps the same
    // order.
    writeCheckedState(trigger, false)
    goodsModel.checkAll()
}

/** 触发 checkbox 更新 */
private fun clearAndTrigger(goodsModel: GoodsModel, trigger: MutableState<Boolean>) {
    writeCheckedState(trigger, false)
    goodsModel.triggerCheckboxes()
}
