/*
 * Turns a per-good key function into a lookup by index, so each row's key follows its good.
 */
package com.example.comiexhibitionhelper.ui.pages.tickets

import com.example.comiexhibitionhelper.data.model.Good

private class GoodListItemKey(
    private val key: (Good) -> Any,
    private val items: List<Good>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
