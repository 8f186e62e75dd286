package com.example.comiexhibitionhelper.ui.pages.bluetooth

// Content type used for list items when none is given: always null.
object DefaultItemContentType : (Any?) -> Nothing? {
    /**
     * Every item gets the same null content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
