/*
 * Turns a per-good content type function into a lookup by index over items.
 */
package com.example.comiexhibitionhelper.ui.pages.tickets

import com.example.comiexhibitionhelper.data.model.Good

private class GoodListItemContentType(
    private val contentType: (Good) -> Any?,
    private val items: List<Good>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
