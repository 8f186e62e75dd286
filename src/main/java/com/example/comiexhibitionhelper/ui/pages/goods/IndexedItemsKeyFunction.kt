package com.example.comiexhibitionhelper.ui.pages.goods

/**
 * Maps an index to the key computed from that index and the item at it.
 */
class IndexedItemsKeyFunction(
    private val key: (Int, Any) -> Any,
    private val items: List<Any>
) : Function1<Int, Any> {
    /**
     * The key function gets both position and item, e.g. 2 and items[2].
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
