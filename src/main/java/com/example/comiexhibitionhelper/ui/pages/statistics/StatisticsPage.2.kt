package com.example.comiexhibitionhelper.ui.pages.statistics

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.drake.net.scope.AndroidScope
import com.example.comiexhibitionhelper.data.model.GoodsModel
import com.example.comiexhibitionhelper.data.model.Statistics
import com.example.comiexhibitionhelper.data.model.Ticket
import com.example.comiexhibitionhelper.service.increaseOrDescending
import com.example.comiexhibitionhelper.ui.components.SwipeRefreshBox
import com.example.comiexhibitionhelper.ui.components.SwipeRefreshType
import com.example.comiexhibitionhelper.ui.components.UseMessageParams
import kotlinx.coroutines.Job
import kotlin.math.max

/**
 * When null, the deletion message is skipped.
 */
var messager: ((UseMessageParams) -> Job)? = null

@Composable
fun TicketList() {
    val statistics: Statistics = viewModel()
    val ticketListState = statistics.ticketListState
    val tickets by statistics.ticketList.collectAsState()
    val increase by statistics.increase.collectAsState()
    val sortBy by statistics.sortBy.collectAsState()
    val configuration = LocalConfiguration.current
    val isWide = configuration.screenWidthDp >= 600
    // Always at least two columns, one more per full 360dp. For example, 600dp gives 600/360 = 1,
    // raised to 2, and 1080dp gives 3.
    val columnCount = max(2, configuration.screenWidthDp / 360)
    // done runs when the list callback fires and again in finally, so the refresh indicator also
    // stops when the request fails.
    val onRefresh: (() -> Unit) -> Unit = { done ->
        statistics.getTicketList { done() }.finally {
            done()
        }
    }
    val ticketFilter = useStatisticsFilter()
    SwipeRefreshBox(onRefresh, type = SwipeRefreshType.Rolling) {
        // Sorting happens before filtering, and both run again whenever this content recomposes.
        val sortedTickets = tickets
            .increaseOrDescending(
                increase = increase,
                sortBy = { ticket ->
                    statistics.sort(ticket, sortBy)
                },
            )
            .filter { ticket ->
                ticketFilter(ticket)
            }
        // Wide screens show the tickets in a grid, narrow ones in a single column
        if (isWide) {
            // The grid keeps its scroll state in this composition. Only the single-column list
            // uses the state held in the view model.
            LazyVerticalGrid(
                columns = GridCells.Fixed(columnCount),
                modifier = Modifier.fillMaxWidth().fillMaxHeight(),
                state = rememberLazyGridState(),
                contentPadding = PaddingValues(10.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Keys must be unique, so two tickets with the same id cannot both be shown.
                items(sortedTickets, key = { it.id }) { ticket ->
                    TicketListItem(ticket)
                }
            }
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxWidth().fillMaxHeight(),
                state = ticketListState,
            ) {
                itemsIndexed(sortedTickets, key = { _, tkt -> tkt.id }) { _, ticket ->
                    TicketListItem(ticket)
                }
            }
        }
    }
}

// Deletes the ticket, removes its goods and gives set goods their cost back
private fun deleteTicketWithGoods(
    statistics: Statistics,
    ticket: Ticket,
    delLoading: MutableState<Boolean>,
    model: GoodsModel,
): AndroidScope = statistics.deleteTicket(ticket.id) {
    for (good in ticket.ticketGoods) {
        // A good counts as a set only when setIds is non-null and non-empty.
        val isSetGood = good.good.setIds.isNullOrEmpty().not()
        model.deleteTicketGood(good)
        if (isSetGood) {
            // With a number of 3, diff is -3.
            model.updateSetCost(
                id = good.good.id,
                diff = -good.number
            )
        }
    }
    // Cleared only after every good has been handled.
    delLoading.value = false
    messager?.invoke(
        UseMessageParams(
            desc = "单据已删除",
            messageDistance = 180.dp
        )
    )
}
