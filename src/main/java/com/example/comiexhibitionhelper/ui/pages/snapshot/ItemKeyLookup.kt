package com.example.comiexhibitionhelper.ui.pages.snapshot

/**
 * Turns an item-based key function into one taking an index into items.
 */
class ItemKeyLookup(
    private val key: Function1<Any?, Any?>,
    private val items: java.util.List<*>
) : Function1<Int, Any?> {
    override fun invoke(idx: Int): Any? = key.invoke(items.get(idx))
}
