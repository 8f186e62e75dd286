/*
 * Content type lookup that yields null for every valid index.
 */
package com.example.comiexhibitionhelper.ui.pages.statistics.detail

internal class IndexedContentTypeDefault(
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Reading items[index] still throws for an out-of-range index.
        items[index]
        return null
    }
}
