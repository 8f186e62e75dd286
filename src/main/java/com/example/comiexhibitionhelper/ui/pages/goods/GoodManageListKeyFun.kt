/*
 * Turns an index into a key computed by key from the item at that index.
 */
package com.example.comiexhibitionhelper.ui.pages.goods

internal class GoodManageListKeyFun(private val key: (Any?) -> Any, private val items: List<Any?>) :
    (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
