package com.example.comiexhibitionhelper.ui.pages.goods

/**
 * Default lambda for items(...) that yields null for every item.
 */
object ItemsDefaultKey : Function1<Any?, Any?> {
    /**
     * Ignores the item; every call yields null, null inputs included.
     */
    override fun invoke(item: Any?): Any? = null
}
