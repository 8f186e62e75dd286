package com.example.comiexhibitionhelper.ui.pages.snapshot

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

/**
 * Looks up the item at idx before calling span, so span sees the item rather than the index.
 */
class ItemSpanLookup(
    private val span: Function2<LazyGridItemSpanScope, Any?, GridItemSpan>,
    private val items: java.util.List<*>
) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
    override fun invoke(scope: LazyGridItemSpanScope, idx: Int): GridItemSpan =
        span.invoke(scope, items.get(idx))
}
