package com.example.comiexhibitionhelper.ui.pages.goods

import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.comiexhibitionhelper.data.model.Good
import com.example.comiexhibitionhelper.data.model.GoodsModel
import com.example.comiexhibitionhelper.data.model.Statistics
import com.example.comiexhibitionhelper.data.model.TicketsModel
import com.example.comiexhibitionhelper.service.smartTheme
import com.example.comiexhibitionhelper.ui.components.UseMessageParams
import kotlinx.coroutines.Job

private var messager: ((UseMessageParams) -> Job)? = null

@Composable
fun GoodManageListItem(good: Good) {
    // viewModel() without a key returns the instance held by the nearest ViewModelStoreOwner, so
    // every item on the page shares these models and their state.
    val goodsModel = viewModel<GoodsModel>()
    val ticketsModel = viewModel<TicketsModel>()
    val goodStatisticsModel = viewModel<Statistics>()
    // Held per item and reset when the item leaves the composition.
    val isRestock = remember { mutableStateOf(false) }
    val (change, setChange, quantityModal, nameModal) = goodFormModal()
    // Shown or hidden from the shared model, so a long press on one item switches checkboxes on
    // every item.
    val showCheckboxes = goodsModel.showCheckboxes.collectAsState()

    // 切换编辑模式的回调
    val toggleEditMode = remember(goodsModel) {
        {
            // Long press is the only gesture wired here; combinedClickable requires onClick, so it
            // stays empty.
            goodsModel.triggerCheckboxes()
        }
    }

    // Prepare the modifier for the list item.
    val surfaceModifier = Modifier
        .fillMaxWidth()
        .combinedClickable(
            interactionSource = remember { MutableInteractionSource() },
            indication = LocalIndication.current,
            onClick = {/* 这里不处理单击事件 */ },
            onLongClick = toggleEditMode
        )

    Surface(
        modifier = surfaceModifier,
        shape = RoundedCornerShape(4.dp),
        color = smartTheme(
            MaterialTheme.colorScheme.surface,
            Color.White,
        ),
        shadowElevation = 3.dp
    ) {
        GoodManageListItemContent(change, setChange, quantityModal, nameModal, ticketsModel, good, goodsModel, goodStatisticsModel, isRestock, showCheckboxes)
    }
}
