/*
 * A key function that ignores its item and always returns null.
 */
package com.example.comiexhibitionhelper.ui.pages.statistics

private object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
