package com.example.comiexhibitionhelper.ui.pages.goods

/**
 * Maps an index to the content type of the item at that position.
 */
class ItemsContentTypeFunction(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>
) : Function1<Int, Any?> {
    /**
     * A null from contentType is passed through; index must lie within items.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
