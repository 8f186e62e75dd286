/*
 * Maps an index to the content type that the supplied function gives for the TicketGood at that
 * position.
 */
package com.example.comiexhibitionhelper.ui.pages.tickets

import com.example.comiexhibitionhelper.data.model.TicketGood

class CartItemContentType(
    val contentType: (TicketGood) -> Any?,
    val items: List<TicketGood>
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
