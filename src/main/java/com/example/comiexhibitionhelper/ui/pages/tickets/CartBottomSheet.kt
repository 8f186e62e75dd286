/*
 * Shows the cart held by TicketsModel in a modal bottom sheet and draws single cart and gift
 * lines. CartBottomSheet collects the cart lines, the gift lines, the reduction and two stock maps
 * from the view model. It lists goods lines first, then gifts, then the reduction when there is
 * one. CartItem works out the stock left for its good from the temp stock map and ignores + at
 * zero, while − always reaches onDecrement.
 */
package com.example.comiexhibitionhelper.ui.pages.tickets

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CardGiftcard
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.comiexhibitionhelper.data.model.DiscountTicketGood
import com.example.comiexhibitionhelper.data.model.TicketGood
import com.example.comiexhibitionhelper.data.model.TicketsModel
import com.example.comiexhibitionhelper.service.priceFormat
import com.example.comiexhibitionhelper.service.priceFormatNumber
import com.example.comiexhibitionhelper.ui.components.RoundIcon
import com.example.comiexhibitionhelper.ui.components.RoundIconButton

/** The cart of the side layout: its lines with + and −, then the gifts its discounts give. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CartBottomSheet(onDismiss: () -> Unit) {
    val ticketsViewModel: TicketsModel = viewModel()
    val ticketGoods by ticketsViewModel.ticketGoodList.collectAsState()
    val discountTicketGoods by ticketsViewModel.discountTicketGoods.collectAsState()
    val reductionPrice by ticketsViewModel.reductionPrice.collectAsState()
    // The two stock maps stay as State objects, not unwrapped with by, and are handed to
    // CartItemContent in that form.
    val stockCacheMap = ticketsViewModel.stockCacheMap.collectAsState()
    val tempStockMap = ticketsViewModel.tempStockMap.collectAsState()
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Text("购物车", style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(horizontal = 16.dp))
        LazyColumn(
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Goods lines are keyed through CartItemKey with a goodId selector. LazyColumn rejects
            // duplicate keys, so keys must stay unique across the goods and gift groups.
            items(
                ticketGoods.size,
                CartItemKey({ it.goodId }, ticketGoods),
                CartItemContentType(NullCartItemContentType, ticketGoods),
                @Suppress("UNCHECKED_CAST")
                (CartItemContent(ticketGoods, ticketsViewModel, stockCacheMap, tempStockMap) as Any
                    as @Composable LazyItemScope.(Int) -> Unit),
            )
            // A gift key joins good and discount: good 3 given by discount 5 gives "gift-3-5". One
            // good given by two discounts thus gets two keys, and the "gift-" prefix keeps them
            // apart from goods keys.
            items(
                discountTicketGoods.size,
                CartIndexedItemKey({ _, item -> "gift-${item.goodId}-${item.discountId}" }, discountTicketGoods),
                CartIndexedItemContentType(discountTicketGoods),
                @Suppress("UNCHECKED_CAST")
                (DiscountCartIndexedItemContent(discountTicketGoods) as Any as @Composable LazyItemScope.(Int) -> Unit),
            )
            // The reduction line follows all lines and shows whenever the reduction is non-null,
            // zero included.
            reductionPrice?.let { item { Text("满减优惠: -¥${priceFormat(it)}", color = Color(0xFFE65100)) } }
        }
    }
}

/**
 * One cart line; + adds one while the good has stock left, which the goods list keeps in the temp
 * stock (for a set good, the least of its parts').
 */
@Composable
fun CartItem(
    ticketGood: TicketGood,
    stockCacheMap: Map<Int, Int>,
    tempStockMap: Map<Int, Int>,
    ticketsViewModel: TicketsModel,
    onIncrement: () -> Unit,
    onDecrement: () -> Unit,
) {
    // setIds is a comma-separated list of part ids: "3,5" gives [3, 5], while null or empty gives
    // null. Each part must be a plain integer, since " 5" with a space makes toInt throw.
    val setIds = ticketGood.good.setIds?.takeIf { it.isNotEmpty() }?.split(",")?.map { it.toInt() }
    // For a set, left is the smallest temp stock among its parts, a missing part counting 0: with
    // {3: 4, 5: 1}, "3,5" gives 1. Otherwise left is the good's own entry, or 0 when absent.
    val left = setIds?.minOfOrNull { tempStockMap[it] ?: 0 } ?: tempStockMap[ticketGood.goodId] ?: 0
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(ticketGood.good.name, modifier = Modifier.weight(1f))
        // The line amount is the unit price times the number, 12.5 × 2 giving 25.
        Text("¥${priceFormatNumber(ticketGood.good.price * ticketGood.number)}", modifier = Modifier.padding(end = 8.dp))
        RoundIconButton(Icons.Filled.Remove, color = Color(0xFFD04A4A), onClick = onDecrement)
        Text("${ticketGood.number}", modifier = Modifier.padding(horizontal = 8.dp))
        // At zero or less left, pressing + does nothing. − has no such check.
        RoundIconButton(Icons.Filled.Add, onClick = { if (left > 0) onIncrement() })
    }
}

/** A gift line: the good, how many, and why. */
@Composable
fun DiscountCartItem(discountTicketGood: DiscountTicketGood) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        RoundIcon(Icons.Filled.CardGiftcard, color = Color(0xFFE46207))
        Text(discountTicketGood.good.name, modifier = Modifier.weight(1f).padding(start = 6.dp))
        // A null remark leaves only the count, as " x2".
        Text("${discountTicketGood.remark ?: ""} x${discountTicketGood.number}")
    }
}
