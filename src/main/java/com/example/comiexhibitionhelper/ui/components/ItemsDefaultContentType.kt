/*
 * Fallback content-type function that ignores its argument and always returns null.
 */
package com.example.comiexhibitionhelper.ui.components

/**
 * 如果没有提供 contentType，默认值为 null。
 * */
object ItemsDefaultContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
