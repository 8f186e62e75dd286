package com.example.comiexhibitionhelper.ui.pages.statistics

@Suppress("UNCHECKED_CAST", "INVISIBLE_MEMBER")
internal class StatisticContentListKeyLambda(
    val key: Function1<Any, Any>,
    val items: List<Any>
) : Function1<Int, Any> {
    /**
     * Maps a list index to the key of items[index]; an index outside items throws.
     */
    override fun invoke(index: Int): Any = key.invoke(items.get(index))
}
