/*
 * Draws one row of a lazy list of snapshot items as a full-width clickable card with a spacer
 * above and below. The card colour comes from isFinished on finishGoodList, ListItemCardContent
 * draws the body from finishedIds, and a click goes to a ListItemClickAction holding the same item
 * and list.
 */
package com.example.comiexhibitionhelper.ui.pages.snapshot.detail

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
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
 * As a composable function type, an instance can serve directly as indexed item content.
 */
class SnapshotIndexedItemContent(
    private val items: List<SnapshotItem>,
    private val finishGoodList: SnapshotStateList<Int>,
    private val finishedIds: State<Set<Int>>
) : @Composable (LazyItemScope, Int) -> Unit
{
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside 0 until items.size throws here.
        val item = items[index]
        // A 5 dp gap above the card; when rows stack, it joins the previous row's bottom gap for
        // 10 dp between cards.
        Spacer(modifier = Modifier.padding(top = 5.dp))
        // The handler is cached per list and item, so recomposition reuses it.
        val clickAction = remember(finishGoodList, item) { ListItemClickAction(item, finishGoodList) }
        // Primary colour marks an item whose id is in finishGoodList; an item with no id throws.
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
            content = { ListItemCardContent(finishedIds, item) }
        )
        // A 5 dp gap below the card, matching the top one.
        Spacer(modifier = Modifier.padding(bottom = 5.dp))
    }
}
