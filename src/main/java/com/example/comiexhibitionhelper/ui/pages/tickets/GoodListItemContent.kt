/*
 * Renders one row of a lazy goods list by index: it picks the good, finds its ticket entry in the
 * shared observed ticket list, and hands both to GoodListItem along with remembered action
 * objects.
 */
package com.example.comiexhibitionhelper.ui.pages.tickets

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.example.comiexhibitionhelper.data.model.Good
import com.example.comiexhibitionhelper.data.model.TicketGood
import com.example.comiexhibitionhelper.data.model.TicketsModel

private class GoodListItemContent(
    private val items: List<Good>,
    private val layout: String,
    private val ticketsViewModel: TicketsModel,
    private val useOrderModeQuantityControls: Boolean,
    private val ticketGoodList: State<List<TicketGood>>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be within items. Reading ticketGoodList.value here makes the row
        // recompose when the ticket list changes. find returns the first entry with a matching
        // goodId, or null if the good has none.
        val item = items[index]
        // The ticket entry for this good, if it has already been added
        val ticketGood = ticketGoodList.value.find { entry ->
            entry.goodId == item.id
        }

        GoodListItem(
            good = item,
            layout = layout,
            ticketGood = ticketGood,
            onClick = remember(ticketsViewModel, item) { ItemAddAction(ticketsViewModel, item) },
            addTicketGood = remember(ticketsViewModel) { ItemQuantityAction(ticketsViewModel) },
            minusTicketGood = remember(ticketGood, ticketsViewModel) {
                // ticketGood is one of the keys, so the remove action is rebuilt whenever this
                // good's entry changes or goes away.
                ItemRemoveAction(ticketGood, ticketsViewModel)
            },
            isKeyboardOpen = useOrderModeQuantityControls
        )
    }
}
