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
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp
import com.example.comiexhibitionhelper.data.model.Good
import com.example.comiexhibitionhelper.data.model.Ticket
import com.example.comiexhibitionhelper.service.smartTheme

/**
 * Draws one grid cell as a card for items[index]; computedTicketList is handed to the card body
 * unchanged.
 */
@Suppress("UNCHECKED_CAST", "INVISIBLE_MEMBER")
internal class StatisticContentGridItemContent(
    val items: List<Good>,
    val computedTicketList: List<Ticket>
) : Function4<LazyGridItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyGridItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        var dirty = changed
        // Mark scope and index as changed/unchanged unless the caller already knows
        if (changed and 6 == 0) {
            dirty = dirty or if (composer.changed(scope)) 4 else 2
        }
        if (changed and 48 == 0) {
            dirty = dirty or if (composer.changed(index)) 32 else 16
        }
        // The body runs unless scope and index were both recorded as unchanged (bits 2 and 16),
        // among other bits; when it doesn't run, skipToGroupEnd keeps the previous output.
        if (composer.shouldExecute(dirty and 147 != 146, dirty and 1)) {
            // The index comes from the grid and must lie within items, or get throws.
            val item: Good = items.get(index = index)
            composer.startReplaceGroup(-1700017171)
            val shape: Shape = RoundedCornerShape(size = 4.dp)
            val colors: CardColors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.surface.smartTheme(
                    Color.White,
                    composer,
                    48
                )
            )
            val elevation: CardElevation = CardDefaults.cardElevation(
                defaultElevation = 6.dp
            )
            // Zero padding, so cells touch apart from grid spacing; the list rows use 6.dp
            // vertically.
            val modifier: Modifier =
                Modifier.fillMaxWidth().padding(horizontal = 0.dp, vertical = 0.dp)
            Card(
                modifier = modifier,
                shape = shape,
                colors = colors,
                elevation = elevation,
                content = rememberComposableLambda(
                    -933748717,
                    true,
                    StatisticContentGridCardContent(item, computedTicketList),
                    composer,
                    54
                ),
                `$composer` = composer,
                `$changed` = 196614,
                `$default` = 16
            )
            // Pairs with startReplaceGroup above; both must stay inside the same branch.
            composer.endReplaceGroup()
        } else {
            composer.skipToGroupEnd()
        }
    }
}
