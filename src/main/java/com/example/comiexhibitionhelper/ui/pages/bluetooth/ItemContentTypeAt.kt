package com.example.comiexhibitionhelper.ui.pages.bluetooth

// Maps a list index to the content type of the item at that index.
class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * An index outside items throws IndexOutOfBoundsException; null items reach contentType
     * unchanged.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
