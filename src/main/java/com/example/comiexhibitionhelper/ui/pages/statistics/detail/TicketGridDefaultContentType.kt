/*
 * Content type function that returns null for any item.
 */
package com.example.comiexhibitionhelper.ui.pages.statistics.detail

internal object TicketGridDefaultContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
