/*
 * Converts an index into the key of the item at that position.
 */
package com.example.comiexhibitionhelper.ui.pages.ordermode

class ItemKeyLambda(private val key: (Any?) -> Any, private val items: List<*>) : Function1<Int, Any> {

    override fun invoke(index: Int): Any = key(items[index])
}
