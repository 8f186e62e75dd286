/*
 * Builds a key from both the index and items[index] by passing each to key.
 */
package com.example.comiexhibitionhelper.ui.pages.statistics.detail

internal class IndexedKeyProvider(
    private val key: (Int, Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(index, items[index])
}
