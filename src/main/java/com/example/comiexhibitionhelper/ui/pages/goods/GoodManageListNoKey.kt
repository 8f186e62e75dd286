/*
 * Key function that returns null for every item, whatever its value.
 */
package com.example.comiexhibitionhelper.ui.pages.goods

internal object GoodManageListNoKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
