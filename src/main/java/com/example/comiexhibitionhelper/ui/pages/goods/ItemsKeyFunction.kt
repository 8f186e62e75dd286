package com.example.comiexhibitionhelper.ui.pages.goods

/**
 * Maps an index to the key of the item at that position.
 */
class ItemsKeyFunction(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : Function1<Int, Any> {
    /**
     * Throws IndexOutOfBoundsException when index is outside 0 until items.size.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
