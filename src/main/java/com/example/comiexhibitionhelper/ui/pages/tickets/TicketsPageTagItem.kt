/*
 * Renders one tag as a selectable input chip in a lazy list, picking the tag from items by index.
 * Reading tagList and selectedTagList during composition makes the chip recompose when either list
 * changes.
 */
package com.example.comiexhibitionhelper.ui.pages.tickets

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.InputChip
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.example.comiexhibitionhelper.data.model.Tag
import com.example.comiexhibitionhelper.data.model.TicketsModel

class TicketsPageTagItem(
    private val items: List<Tag>,
    private val ticketsViewModel: TicketsModel,
    private val tagList: State<List<Tag>>,
    private val selectedTagList: State<List<Tag>>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items throws IndexOutOfBoundsException.
        val tag = items[index]
        // indexOf gives -1 for a missing tag, so with an empty tagList (size - 1 = -1) the chip
        // also counts as last and gets 10.dp end padding.
        val isLastChip = (tagList.value.indexOf(tag)) == tagList.value.size - 1
        val isSelected = selectedTagList.value.contains(tag)
        // Keyed on view model and tag, so the same handler is kept across recompositions until
        // either changes.
        val onClick = remember(ticketsViewModel, tag) {
            TicketsPageTagClick(ticketsViewModel, tag)
        }
        InputChip(
            selected = isSelected,
            onClick = onClick,
            label = { TicketsPageTagLabel(tag) },
            modifier = Modifier
                .padding(
                    start = 10.dp,
                    top = 1.dp,
                    end = if (isLastChip) 10.dp else 0.dp,
                    bottom = 0.dp
                )
        )
    }
}
