/*
 * Turns an item-based span function into the index-based form that a lazy grid asks for.
 */
package com.example.comiexhibitionhelper.ui.pages.statistics

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

@Suppress("UNCHECKED_CAST", "INVISIBLE_MEMBER")
internal class StatisticContentGridSpanLambda(
    val span: Function2<LazyGridItemSpanScope, Any, GridItemSpan>,
    val items: List<Any>
) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
    /**
     * The index is looked up in items first. An index outside items throws instead of yielding a
     * span.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span.invoke(scope, items.get(index))
}
