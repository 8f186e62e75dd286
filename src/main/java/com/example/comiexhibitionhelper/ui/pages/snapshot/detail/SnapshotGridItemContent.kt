/*
 * Draws one cell of a lazy grid of snapshot items as a full-width clickable card, taking the item
 * by index from the list given at construction. The card is coloured primary when isFinished finds
 * the item's id in finishGoodList, and GridItemCardContent draws its body from finishedIds. The
 * click handler is a GridItemClickAction that is given the same item and finishGoodList.
 */
package com.example.comiexhibitionhelper.ui.pages.snapshot.detail

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.example.comiexhibitionhelper.data.model.SnapshotItem
import com.example.comiexhibitionhelper.service.smartTheme

/**
 * Implementing the composable function type lets an instance be passed wherever a grid item
 * content lambda is expected.
 */
class SnapshotGridItemContent(
    private val items: List<SnapshotItem>,
    private val finishGoodList: SnapshotStateList<Int>,
    private val finishedIds: State<Set<Int>>
) : @Composable (LazyGridItemScope, Int) -> Unit
{
    @Composable
    override fun invoke(scope: LazyGridItemScope, index: Int) {
        // The index must lie in 0 until items.size, or the list lookup throws.
        val item = items[index]
        // Keying remember on finishGoodList and item rebuilds the handler only when one of them
        // changes, not on every recomposition.
        val clickAction = remember(finishGoodList, item) { GridItemClickAction(item, finishGoodList) }
        // The id assertion below throws when the item has no id.
        Card(
            modifier = Modifier.fillMaxWidth().clickable(onClick = clickAction),
            shape = RoundedCornerShape(4.dp),
            colors = CardDefaults.cardColors(
                containerColor = if (isFinished(finishGoodList, item.id!!))
                    MaterialTheme.colorScheme.primary
                else
                    MaterialTheme.colorScheme.surface.smartTheme(Color.White)
            ),
            elevation = CardDefaults.cardElevation(defaultElevation = 6.dp),
            content = { GridItemCardContent(finishedIds, item) }
        )
    }
}
