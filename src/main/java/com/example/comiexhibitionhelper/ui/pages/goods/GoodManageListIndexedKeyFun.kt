/*
 * Turns an index into a list key by passing both the index and the item at that index to key.
 */
package com.example.comiexhibitionhelper.ui.pages.goods

internal class GoodManageListIndexedKeyFun(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
