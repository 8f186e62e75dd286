/*
 * Returns null for both null and non-null entries; an out-of-range index throws.
 */
package com.example.comiexhibitionhelper.ui.pages.statistics.detail

internal class TicketIndexedContentTypeDefault(
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = items[index]?.let { null }
}
