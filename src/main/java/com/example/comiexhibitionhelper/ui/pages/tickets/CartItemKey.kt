/*
 * Maps an index to the key that the supplied function derives from the TicketGood at that index.
 */
package com.example.comiexhibitionhelper.ui.pages.tickets

import com.example.comiexhibitionhelper.data.model.TicketGood

class CartItemKey(
    val key: (TicketGood) -> Any,
    val items: List<TicketGood>
) : (Int) -> Any {
    override operator fun invoke(index: Int): Any = key(items[index])
}
