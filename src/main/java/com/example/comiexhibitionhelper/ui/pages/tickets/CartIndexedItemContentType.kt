package com.example.comiexhibitionhelper.ui.pages.tickets

import com.example.comiexhibitionhelper.data.model.DiscountTicketGood

class CartIndexedItemContentType(
    private val items: List<DiscountTicketGood>
) : (Int) -> Any? {
    /**
     * The lookup still throws if index lies outside items.
     */
    override operator fun invoke(index: Int): Any? {
        // The item is looked up, but every item shares the null content type
        items[index]
        return null
    }
}
