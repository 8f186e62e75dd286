/*
 * Content-type function that ignores its item and always returns null.
 */
package com.example.comiexhibitionhelper.ui.pages.tickets

object NullCartItemContentType : (Any?) -> Nothing? {
    override operator fun invoke(item: Any?): Nothing? = null
}
