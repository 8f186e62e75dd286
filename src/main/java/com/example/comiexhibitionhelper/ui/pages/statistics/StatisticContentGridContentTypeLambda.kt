package com.example.comiexhibitionhelper.ui.pages.statistics

@Suppress("UNCHECKED_CAST", "INVISIBLE_MEMBER")
internal class StatisticContentGridContentTypeLambda(
    val contentType: Function1<Any, Any?>,
    val items: List<Any>
) : Function1<Int, Any?> {
    /**
     * Looks up items[index] and asks contentType for it; the result may be null.
     */
    override fun invoke(index: Int): Any? = contentType.invoke(items.get(index))
}
