/*
 * Draws one goods card in a lazy grid: the grid calls invoke with a cell index, and that index
 * picks a Good from items. A Card then hosts StatisticContentGridCardContent, built from that good
 * and the whole computedTicketList. No counts are worked out here, so the ticket list is passed on
 * unfiltered. An index outside items throws.
 */
package com.example.comiexhibitionhelper.ui.pages.statistics

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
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
internal class StatisticContentGridItemContent(
    val items: List<Good>,
    val computedTicketList: List<Ticket>
) {
    /**
     * The grid's item scope is not used. Only the index decides what is drawn.
     */
    @Composable
    operator fun invoke(
        scope: LazyGridItemScope,
        index: Int
    ) {
        val item: Good = items.get(index = index)
        val shape: Shape = RoundedCornerShape(size = 4.dp)
        val colors: CardColors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surface.smartTheme(
                Color.White
            )
        )
        val elevation: CardElevation = CardDefaults.cardElevation(
            defaultElevation = 6.dp
        )
        // Padding is zero on both axes, so any gap between cells has to come from the grid's own
        // spacing. The list row uses 6.dp vertically instead.
        val modifier: Modifier =
            Modifier.fillMaxWidth().padding(horizontal = 0.dp, vertical = 0.dp)
        Card(
            modifier = modifier,
            shape = shape,
            colors = colors,
            elevation = elevation
        ) {
            // Here `this` is the Card's ColumnScope. The content object is built and invoked
            // straight away on every recomposition.
            StatisticContentGridCardContent(item, computedTicketList)(this)
        }
    }
}
