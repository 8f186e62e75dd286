/*
 * Adapts a per-item content-type function into a lookup by list index.
 */
package com.example.comiexhibitionhelper.ui.pages.snapshot

class ContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {
    override fun invoke(idx: Int): Any? = contentType(items[idx])
}
