/*
 * Maps an index to a grid key by passing items[index] to key.
 */
package com.example.comiexhibitionhelper.ui.pages.statistics.detail

internal class TicketGridKeyProvider(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
