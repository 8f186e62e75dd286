/*
 * Builds an index-only key lookup from an (index, discounted good) key function by reading the
 * item at that index first.
 */
package com.example.comiexhibitionhelper.ui.pages.tickets

import com.example.comiexhibitionhelper.data.model.DiscountTicketGood

class CartIndexedItemKey(
    val key: (index: Int, item: DiscountTicketGood) -> Any,
    val items: List<DiscountTicketGood>
) : (Int) -> Any {
    override operator fun invoke(index: Int): Any = key(index, items[index])
}
