/*
 * Maps a list index to its item, then to that item's content type.
 */
package com.example.comiexhibitionhelper.ui.pages.ordermode

class ItemContentTypeLambda(private val contentType: (Any?) -> Any?, private val items: List<*>) :
    Function1<Int, Any?> {

    override fun invoke(index: Int): Any? = contentType(items[index])
}
