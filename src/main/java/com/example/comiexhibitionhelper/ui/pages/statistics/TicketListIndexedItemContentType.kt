package com.example.comiexhibitionhelper.ui.pages.statistics

import com.example.comiexhibitionhelper.data.model.Ticket

class TicketListIndexedItemContentType(
    private val items: List<Ticket>
) : (Int) -> Any? {
    /**
     * Reading items[index] still throws when index is outside the list.
     */
    override operator fun invoke(index: Int): Any? {
        // The item is looked up, but every item shares the null content type
        items[index]
        return null
    }
}
