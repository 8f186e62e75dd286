package com.example.comiexhibitionhelper.ui.pages.snapshot

/**
 * Like ItemKeyLookup, but key receives both the index and the item.
 */
class IndexedItemKeyLookup(
    private val key: Function2<Int, Any?, Any>,
    private val items: java.util.List<*>
) : Function1<Int, Any?> {
    override fun invoke(idx: Int): Any? = key.invoke(idx, items.get(idx))
}
