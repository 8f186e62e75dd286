/*
 * Produces a row key from both the index and items[index] by calling key with them.
 */
package com.example.comiexhibitionhelper.ui.pages.statistics.detail

internal class TicketIndexedKeyProvider(
    private val key: (Int, Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(index, items[index])
}
