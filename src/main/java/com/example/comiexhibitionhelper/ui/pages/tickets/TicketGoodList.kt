package com.example.comiexhibitionhelper.ui.pages.tickets

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.comiexhibitionhelper.data.model.Good
import com.example.comiexhibitionhelper.data.model.Tag
import com.example.comiexhibitionhelper.data.model.Ticket
import com.example.comiexhibitionhelper.data.model.TicketGood
import com.example.comiexhibitionhelper.data.model.TicketsModel

/** The normal layout's ticket: the cart's lines, then its gifts. */
@Composable
fun TicketGoodList() {
    val ticketsViewModel: TicketsModel = viewModel()
    val ticketGoods by ticketsViewModel.ticketGoodList.collectAsState()
    val discountTicketGoods by ticketsViewModel.discountTicketGoods.collectAsState()
    val stockCacheMap by ticketsViewModel.stockCacheMap.collectAsState()
    val tempStockMap by ticketsViewModel.tempStockMap.collectAsState()
    LazyColumn(
        modifier = Modifier.fillMaxWidth().fillMaxHeight(),
        contentPadding = PaddingValues(10.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        if (ticketGoods.isEmpty()) item { Text("点击左侧商品加入单据") }
        items(ticketGoods, key = { it.goodId }) { ticketGood ->
            CartItem(
                ticketGood, stockCacheMap, tempStockMap, ticketsViewModel,
                remember(ticketsViewModel, ticketGood) { AddTicketGoodAction(ticketsViewModel, ticketGood) },
                remember(ticketsViewModel, ticketGood) { RemoveOrDecrementTicketGoodAction(ticketGood, ticketsViewModel) },
            )
        }
        items(discountTicketGoods) { DiscountCartItem(it) }
    }
}

/** What useTicketSaveSuccess gives: the save callback, and the QR dialog to place on the page. */
data class UseTicketSaveSuccessReturn(
    val onTicketSave: (Int, Ticket?) -> kotlinx.coroutines.Job,
    val comp: @Composable () -> Unit,
)

/** A goods row's click: marks the good as the one touched last. */
class ItemAddAction(private val ticketsViewModel: TicketsModel, private val good: Good) : () -> Unit {
    override fun invoke() {
        ticketsViewModel.lastModifyGoodId = good.id
    }
}

/** Adds one of the good it is given to the cart. */
class ItemQuantityAction(private val ticketsViewModel: TicketsModel) : (Good) -> Unit {
    override fun invoke(good: Good) = ticketsViewModel.addTicketGood(good)
}

/** Takes one of the row's line off; at one the line goes. Nothing without a line. */
class ItemRemoveAction(
    private val ticketGood: TicketGood?,
    private val ticketsViewModel: TicketsModel,
) : (Good) -> Unit {
    override fun invoke(good: Good) {
        ticketGood?.let { RemoveOrDecrementTicketGoodAction(it, ticketsViewModel)() }
    }
}

/** A tag chip's click: selects the tag, or lets go of it when it is selected. */
class TicketsPageTagClick(private val ticketsViewModel: TicketsModel, private val tag: Tag) : () -> Unit {
    override fun invoke() {
        if (ticketsViewModel.selectedTagList.value.any { it.uuid == tag.uuid }) {
            ticketsViewModel.cancelSelectTagList(tag.uuid)
        } else {
            ticketsViewModel.addSelectTagList(tag)
        }
    }
}

@Composable
fun TicketsPageTagLabel(tag: Tag) {
    Text(tag.name)
}
