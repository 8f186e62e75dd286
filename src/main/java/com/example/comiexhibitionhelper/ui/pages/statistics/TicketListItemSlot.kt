/*
 * Holds one ticket and, when invoked during composition, renders it through TicketListItem.
 */
package com.example.comiexhibitionhelper.ui.pages.statistics

import androidx.compose.runtime.Composable
import com.example.comiexhibitionhelper.data.model.Ticket

private class TicketListItemSlot(
    private val ticket: Ticket
) {
    @Composable
    operator fun invoke() {
        TicketListItem(ticket)
    }
}
