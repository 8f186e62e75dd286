/*
 * Adapts an (index, ticket) key function to an index-only lookup by fetching the ticket at that
 * index first.
 */
package com.example.comiexhibitionhelper.ui.pages.statistics

import com.example.comiexhibitionhelper.data.model.Ticket

class TicketListIndexedItemKey(
    val key: (index: Int, item: Ticket) -> Any,
    val items: List<Ticket>
) : (Int) -> Any {
    override operator fun invoke(index: Int): Any = key(index, items[index])
}
