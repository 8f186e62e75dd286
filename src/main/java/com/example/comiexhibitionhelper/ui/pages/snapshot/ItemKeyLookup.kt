/*
 * Adapts a per-item key function into a lookup by list index.
 */
package com.example.comiexhibitionhelper.ui.pages.snapshot

class ItemKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {
    override fun invoke(idx: Int): Any? = key(items[idx])
}
