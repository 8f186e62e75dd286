/*
 * Turns an item-based span rule into an index-based one: the index picks the item, and span
 * receives it together with the grid's span scope.
 */
package com.example.comiexhibitionhelper.ui.pages.goods

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

internal class GoodManageListSpanFun(
    private val span: (LazyGridItemSpanScope, Any?) -> GridItemSpan,
    private val items: List<Any?>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, items[index])
}
