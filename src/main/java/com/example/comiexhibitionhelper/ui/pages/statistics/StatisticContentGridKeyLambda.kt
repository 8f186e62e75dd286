package com.example.comiexhibitionhelper.ui.pages.statistics

@Suppress("UNCHECKED_CAST", "INVISIBLE_MEMBER")
internal class StatisticContentGridKeyLambda(
    val key: Function1<Any, Any>,
    val items: List<Any>
) : Function1<Int, Any> {
    /**
     * Maps a grid index to the key of items[it]; an index outside items throws.
     */
    override fun invoke(it: Int): Any = key.invoke(items.get(it))
}
