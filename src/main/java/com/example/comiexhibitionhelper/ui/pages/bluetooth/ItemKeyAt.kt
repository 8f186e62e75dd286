package com.example.comiexhibitionhelper.ui.pages.bluetooth

// Maps a list index to the key of the item at that index.
class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * An index outside items throws IndexOutOfBoundsException; null items reach key as null.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
