package com.example.comiexhibitionhelper.ui.pages.goods

/**
 * Looks up the item at the given index and yields null for it.
 */
class IndexedItemsContentTypeFunction(
    private val items: List<Any>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        // Read only for the bounds check: an out-of-range index throws before null returns.
        items[index]
        return null
    }
}
