/*
 * Draws one goods row in a lazy list as a card. For the indexed Good it counts the units sold and
 * the units given as discount goods across computedTicketList. It then passes the good and both
 * counts to StatisticContentListCardContent inside a Card. Both counts are recomputed each time
 * the row composes.
 */
package com.example.comiexhibitionhelper.ui.pages.statistics

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardColors
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CardElevation
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp
import com.example.comiexhibitionhelper.data.model.Good
import com.example.comiexhibitionhelper.data.model.Ticket
import com.example.comiexhibitionhelper.service.smartTheme

@Suppress("UNCHECKED_CAST", "INVISIBLE_MEMBER")
internal class StatisticContentListItemContent(
    val items: List<Good>,
    val computedTicketList: List<Ticket>
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // Example: computed tickets 1 and 2, and the good's ticketGoods are (ticket 1, 3) and
        // (ticket 5, 2), so soldCount is 3. If tickets 1 and 2 each list this good as a discount
        // good with 1 and 2 units, giftCount is 3. A ticket that appears twice in
        // computedTicketList is counted twice for gifts but only once for sales.
        val item: Good = items.get(index = index)
        // Units of this good sold through the computed tickets
        val soldCount: Int = item.ticketGoods
            .orEmpty()
            .filter { ticketGood ->
                computedTicketList.any { ticket ->
                    ticket.id == ticketGood.ticketId
                }
            }
            .sumOf { it.number }
        // Units of this good attached to the computed tickets as discount goods
        val giftCount: Int = computedTicketList
            .flatMap { it.discountTicketGoods.orEmpty() }
            .filter { it.goodId == item.id }
            .sumOf { it.number }
        val shape: Shape = RoundedCornerShape(size = 4.dp)
        val colors: CardColors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surface.smartTheme(
                Color.White
            )
        )
        val elevation: CardElevation = CardDefaults.cardElevation(
            defaultElevation = 6.dp
        )
        // Vertical padding of 6.dp puts a gap between rows.
        val modifier: Modifier =
            Modifier.fillMaxWidth().padding(horizontal = 0.dp, vertical = 6.dp)
        Card(
            modifier = modifier,
            shape = shape,
            colors = colors,
            elevation = elevation
        ) {
            // giftCount comes before soldCount. Both are Int, so swapping them would swap the
            // shown figures without any compile error.
            StatisticContentListCardContent(item, giftCount, soldCount)(this)
        }
    }
}
