/*
 * Returns null as the content type for every index, but still throws if the index is out of range.
 */
package com.example.comiexhibitionhelper.ui.pages.goods

internal class GoodManageListIndexedContentType(private val items: List<Any?>) : (Int) -> Nothing? {
    override fun invoke(index: Int): Nothing? = items[index].let { null }
}
