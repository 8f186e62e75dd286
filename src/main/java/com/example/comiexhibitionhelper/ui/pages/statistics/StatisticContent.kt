/*
 * Shows sales statistics: a summary card with the revenue and the reductions summed over the
 * tickets that pass the statistics filter, then one card per good with its sold and gifted units.
 * StatisticContent reads the ticket and good lists from two view models, filters the tickets once,
 * and hands that same filtered list to every good card. StatisticGoodItem wraps
 * StatisticContentGridCardContent, which counts a good's units across ticket lines by good id. It
 * then passes those counts to StatisticContentListCardContent, which draws them. The screen width
 * decides between a fixed-column grid and a single list.
 */
package com.example.comiexhibitionhelper.ui.pages.statistics

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.comiexhibitionhelper.data.model.Good
import com.example.comiexhibitionhelper.data.model.GoodsModel
import com.example.comiexhibitionhelper.data.model.Statistics
import com.example.comiexhibitionhelper.data.model.Ticket
import com.example.comiexhibitionhelper.data.static_.StaticColors
import com.example.comiexhibitionhelper.service.priceFormatNumber
import com.example.comiexhibitionhelper.service.smartTheme
import com.example.comiexhibitionhelper.ui.components.AnimateText
import com.example.comiexhibitionhelper.ui.components.RoundIcon
import compose.icons.FontAwesomeIcons
import compose.icons.fontawesomeicons.Solid
import compose.icons.fontawesomeicons.solid.Coins

@Composable
fun StatisticContent() {
    val statisticsViewModel: Statistics = viewModel()
    // collectAsState subscribes to the view model's ticket flow, so any new ticket list recomposes
    // this screen and recomputes every sum below.
    val tickets: List<Ticket> by statisticsViewModel.ticketList.collectAsState()

    val goodsModel: GoodsModel = viewModel()
    val goods: List<Good> by goodsModel.goodList.collectAsState()

    // The filter is used as a predicate on each ticket; it is applied again on every
    // recomposition, and both the summary card and every good card read only the filtered tickets.
    val filter = useStatisticsFilter()
    val filteredTickets = tickets.filter(filter)

    Column {
        Card(
            modifier = Modifier.padding(top = 12.dp),
            shape = RoundedCornerShape(4.dp),
            colors = CardDefaults.cardColors(containerColor = smartTheme(
                dark = MaterialTheme.colorScheme.surface,
                light = Color.White
            )),
            elevation = CardDefaults.cardElevation(
                defaultElevation = 6.dp
            )
        ) {
            Column(modifier = Modifier
                .padding(12.dp)) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    RoundIcon(
                        icon = FontAwesomeIcons.Solid.Coins,
                        color = StaticColors.PriceHighlight.value,
                        size = 18.dp,
                        roundSize = 6.dp
                    )
                    Text(text = "总销售额: ",
                        modifier = Modifier.padding(start = 6.dp),
                        style = MaterialTheme.typography.titleLarge,
                        fontWeight = FontWeight.Bold
                    )
                    Column {
                        // Sums each filtered ticket's total; with no tickets left after filtering,
                        // sumOf yields zero, so the card shows a zero amount rather than nothing.
                        val total = filteredTickets.sumOf { it.total }
                        AnimateText(
                            target = priceFormatNumber(total),
                            color = StaticColors.PriceHighlight.value,
                            fontSize = 6.em,
                            fontWeight = FontWeight.Bold,
                        )
                        // A ticket with a null reductionPrice adds 0.0; the reduction line appears
                        // only when the sum is positive. For example, reductions of 5.0, null and
                        // 3.0 give 8.0.
                        val reductionPrice = filteredTickets.sumOf { it.reductionPrice ?: 0.0 }
                        if (reductionPrice > 0.0) {
                            Text(text = "满减优惠: ${priceFormatNumber(reductionPrice)}",
                                modifier = Modifier.padding(top = 4.dp),
                                style = MaterialTheme.typography.bodyMedium,
                                color = Color(0xFFE65100))
                        }
                    }
                }
            }
        }

        val configuration = LocalConfiguration.current
        val itemCellWidth = 360

        // Integer division of screen width by a 360dp cell, raised to at least two columns: 600dp
        // gives 1, so 2 columns; 1080dp gives 3 columns. The value is used only by the grid
        // branch.
        val cellSize = maxOf(2, configuration.screenWidthDp / itemCellWidth)

        // Wide screens list the goods in a grid, narrow ones in a single column
        if (configuration.screenWidthDp >= 600) {
            val gridState = rememberLazyGridState()
            LazyVerticalGrid(
                columns = GridCells.Fixed(cellSize),
                modifier = Modifier
                    .padding(top = 6.dp)
                    .fillMaxWidth(),
                state = gridState,
                contentPadding = PaddingValues(10.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Keying by good id keeps each cell's state tied to its good when the list
                // changes. Compose lazy layouts require these keys to be unique, so two goods with
                // the same id would fail here.
                items(goods, key = { it.id }) { good ->
                    StatisticGoodItem(good, filteredTickets)
                }
            }
        } else {
            LazyColumn(
                modifier = Modifier
                    .padding(top = 6.dp)
                    .fillMaxWidth()
            ) {
                // Without a key, rows are identified by position, so inserting or removing a good
                // shifts which row state belongs to which good.
                items(goods) { good ->
                    StatisticGoodItem(good, filteredTickets)
                }
            }
        }
    }
}

/**
 * One good's card in the statistics: its sales in [tickets] (the filtered tickets), as the list and
 * grid rows show them.
 */
@Composable
fun StatisticGoodItem(good: Good, tickets: List<Ticket>) {
    // The 6dp vertical padding is added on top of the grid's 10dp spacing, and in the list it is
    // the only gap between cards.
    Card(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 0.dp, vertical = 6.dp),
        shape = RoundedCornerShape(4.dp),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surface.smartTheme(Color.White)
        ),
        elevation = CardDefaults.cardElevation(defaultElevation = 6.dp)
    ) {
        // Builds the counting helper and immediately invokes it with the Card's own ColumnScope,
        // passed as this.
        StatisticContentGridCardContent(good, tickets)(this)
    }
}

/**
 * A good's card body from the tickets it is counted over: the units sold on them and the units
 * given away as gifts on them.
 */
internal class StatisticContentGridCardContent(
    private val item: Good,
    private val computedTicketList: List<Ticket>
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // Every ticketGoods line whose goodId matches is counted, including several lines for the
        // same good on one ticket. For example, lines of 2 and 3 units give 5.
        val soldCount = computedTicketList
            .flatMap { it.ticketGoods }
            .filter { it.goodId == item.id }
            .sumOf { it.number }
        // A null discountTicketGoods counts as no gift lines; gift units are tallied separately
        // and never added to soldCount.
        val giftCount = computedTicketList
            .flatMap { it.discountTicketGoods.orEmpty() }
            .filter { it.goodId == item.id }
            .sumOf { it.number }
        // The arguments go in the constructor's order, gifts before sold units, so swapping them
        // would show gifts as sales.
        StatisticContentListCardContent(item, giftCount, soldCount)(scope)
    }
}

/** A good's card body: name and price, units sold and their amount, units given as gifts. */
internal class StatisticContentListCardContent(
    private val item: Good,
    private val giftCount: Int,
    private val soldCount: Int
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        Column(modifier = Modifier.padding(12.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(text = item.name, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                Text(text = "单价: ${priceFormatNumber(item.price)}")
            }
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(text = "售出: $soldCount")
                // The gift label is omitted at zero, so SpaceBetween spreads either two or three
                // texts across the row.
                if (giftCount > 0) {
                    Text(text = "赠送: $giftCount", color = Color(0xFFE65100))
                }
                // The amount is the unit price times the sold units only, so gifted units add
                // nothing. For example, price 25 and 4 sold give 100. Reductions are not
                // subtracted here, so these per-good amounts need not add up to the summary total.
                Text(
                    text = "销售额: ${priceFormatNumber(item.price * soldCount)}",
                    color = StaticColors.PriceHighlight.value,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}
