package com.example.comiexhibitionhelper.ui.pages.statistics

/**
 * Default content type for the grid items: no type for any item.
 */
@Suppress("UNCHECKED_CAST", "INVISIBLE_MEMBER")
internal object StatisticContentGridNullLambda : Function1<Any, Nothing?> {
    /**
     * Ignores its argument, so every item gets the same null.
     */
    override fun invoke(item: Any): Nothing? = null
}
