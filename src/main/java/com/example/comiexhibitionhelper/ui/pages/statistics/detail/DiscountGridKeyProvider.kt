/*
 * Turns an index into a grid key by applying key to items[index].
 */
package com.example.comiexhibitionhelper.ui.pages.statistics.detail

internal class DiscountGridKeyProvider(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
