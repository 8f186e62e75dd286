package com.example.comiexhibitionhelper.ui.pages.snapshot

// Default content type: every item gets null.
object NullItemKey : (Any?) -> Any? {
    /**
     * Ignores the item, so every row shares one content type.
     */
    override fun invoke(item: Any?): Any? = null
}
