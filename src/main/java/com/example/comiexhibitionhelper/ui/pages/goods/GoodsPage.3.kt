package com.example.comiexhibitionhelper.ui.pages.goods

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

import com.drake.net.scope.AndroidScope
import com.example.comiexhibitionhelper.data.model.Good
import com.example.comiexhibitionhelper.data.model.GoodDto
import com.example.comiexhibitionhelper.data.model.GoodsModel
import com.example.comiexhibitionhelper.data.model.Statistics
import com.example.comiexhibitionhelper.data.model.TicketsModel
import com.example.comiexhibitionhelper.ui.components.SwipeRefreshBox
import com.example.comiexhibitionhelper.ui.components.SwipeRefreshType
import com.example.comiexhibitionhelper.ui.components.UseMessageParams

import kotlinx.coroutines.Job

/** 应用级 Message 回调。 */
private var messager: ((UseMessageParams) -> Job)? = null

/**
 * An empty or unparsable price is sent as 0.0, and an unparsable stock as 0.
 */
private fun goodUpdateScope(
    model: GoodsModel,
    good: Good,
    form: GoodForm,
    onFinish: () -> Unit,
    closeDialog: MutableState<Boolean>,
    ticketsModel: TicketsModel,
    statisticsModel: Statistics
): AndroidScope =
    model.updateGood(
        good.id,
        GoodDto(
            name = form.name.value,
            price = form.price.value.text.toDoubleOrNull() ?: 0.0,
            stock = form.stock.value.text.toIntOrNull() ?: 0,
            remark = form.remark.value,
            tags = form.tags.map { it.name },
            uuid = form.uuid.value,
            img = form.img.value
        )
    ) {
        onFinish()
        closeDialog.value = false
        ticketsModel.getTagList_2()
        ticketsModel.reset()
        statisticsModel.getTicketList()
        // Nothing is shown while messager is null.
        messager?.invoke(UseMessageParams("商品已更新", 180.dp))
    }

private fun goodDeleteScope(
    model: GoodsModel,
    good: Good,
    closeDialog: MutableState<Boolean>,
    ticketsModel: TicketsModel
): AndroidScope =
    model.deleteGood(good.id) {
        closeDialog.value = false
        ticketsModel.getTagList_2()
        ticketsModel.reset()
        messager?.invoke(UseMessageParams("商品已删除", 180.dp))
    }

/** 列表主体：拉取商品并渲染列表。 */
@Composable
fun GoodManageList() {
    val model: GoodsModel = viewModel()
    val listState = model.goodListState
    val goodList = model.goodList.collectAsState()
    // 宽屏（>= 600dp）用网格布局，每 360dp 一列，至少两列
    val windowInfo = LocalConfiguration.current
    val isWide = windowInfo.screenWidthDp >= 600
    // One column per full 360dp, with at least two. For example, 1080dp gives 3 columns, and 600
    // to 719dp gives 1, raised to 2.
    val columnCount = (windowInfo.screenWidthDp / 360).coerceAtLeast(2)
    // The finally block ends the refresh even when the request fails or is cancelled. The lambda
    // is remembered per model so SwipeRefreshBox gets the same instance on each recomposition.
    val onRefresh: (() -> Unit) -> Unit = remember(model) {
        { finish -> model.getGoodList { finish() }.finally { finish() } }
    }
    SwipeRefreshBox(
        onRefresh = onRefresh,
        type = SwipeRefreshType.Rolling
    ) {
        if (isWide) {
            // This grid state is local, so the grid does not keep its scroll position the way
            // listState from the model does.
            val gridState = rememberLazyGridState()
            // Keyed on the State holder, which stays the same object. The lambda reads
            // goodList.value each time it runs, so new lists still show.
            val content: LazyGridScope.() -> Unit = remember(goodList) {
                {
                    // Keying by id keeps each item's state tied to its good when the list changes.
                    // Two goods with the same id would break the list.
                    items(goodList.value, key = { it.id }) { good ->
                        GoodManageListItem(good)
                    }
                }
            }
            LazyVerticalGrid(
                columns = GridCells.Fixed(columnCount),
                state = gridState,
                modifier = Modifier.fillMaxWidth().fillMaxHeight(),
                contentPadding = PaddingValues(10.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                content = content
            )
        } else {
            val content: LazyListScope.() -> Unit = remember(goodList) {
                {
                    itemsIndexed(goodList.value, key = { _, g -> g.id }) { _, good ->
                        GoodManageListItem(good)
                    }
                }
            }
            LazyColumn(
                modifier = Modifier.fillMaxWidth().fillMaxHeight(),
                state = listState,
                content = content
            )
        }
    }
}
