/*
 * Applies contentType to the item at the given index of items and returns the result.
 */
package com.example.comiexhibitionhelper.ui.pages.statistics.detail

internal class TicketGridContentTypeProvider(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
