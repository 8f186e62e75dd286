package com.example.comiexhibitionhelper.ui.pages.snapshot

/**
 * Index-to-item adapter for contentType; an idx outside items throws from get.
 */
class ContentTypeLookup(
    private val contentType: Function1<Any?, Any?>,
    private val items: java.util.List<*>
) : Function1<Int, Any?> {
    override fun invoke(idx: Int): Any? = contentType.invoke(items.get(idx))
}
