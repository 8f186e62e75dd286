/*
 * Returns a null content type, still indexing items to enforce bounds.
 */
package com.example.comiexhibitionhelper.ui.pages.snapshot

class IndexedNullContentType(private val items: List<*>) : (Int) -> Any? {
    override fun invoke(idx: Int): Any? {
        items[idx]
        return null
    }
}
