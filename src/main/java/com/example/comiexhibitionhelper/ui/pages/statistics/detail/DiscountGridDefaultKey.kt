/*
 * Key function that ignores its item and always returns null.
 */
package com.example.comiexhibitionhelper.ui.pages.statistics.detail

internal object DiscountGridDefaultKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
