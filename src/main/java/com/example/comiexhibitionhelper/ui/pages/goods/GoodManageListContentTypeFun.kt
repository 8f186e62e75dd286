/*
 * Maps a list index to the content type that contentType gives for the item at that position.
 */
package com.example.comiexhibitionhelper.ui.pages.goods

internal class GoodManageListContentTypeFun(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
