/*
 * Answers the grid's span query for an index by passing the scope and items[index] to span, so the
 * span depends on the item rather than on its position.
 */
package com.example.comiexhibitionhelper.ui.pages.statistics.detail

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

internal class TicketGridSpanProvider(
    private val span: (LazyGridItemSpanScope, Any?) -> GridItemSpan,
    private val items: List<Any?>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, items[index])
}
