/*
 * Turns a key function taking index and item into a lookup by index alone.
 */
package com.example.comiexhibitionhelper.ui.pages.snapshot

class IndexedItemKeyLookup(
    private val key: (Int, Any?) -> Any,
    private val items: List<*>
) : (Int) -> Any? {
    override fun invoke(idx: Int): Any? = key(idx, items[idx])
}
