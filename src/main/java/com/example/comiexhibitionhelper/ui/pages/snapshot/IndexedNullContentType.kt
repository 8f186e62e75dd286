package com.example.comiexhibitionhelper.ui.pages.snapshot

class IndexedNullContentType(private val items: java.util.List<*>) : Function1<Int, Any?> {
    override fun invoke(idx: Int): Any? {
        // The lookup still runs, so an out-of-range idx throws instead of returning null.
        items.get(idx)
        return null
    }
}
