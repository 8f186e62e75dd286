/*
 * Adapts an item-based span function to the index-based form that lazy grid span callbacks take,
 * looking up items[index] and passing the scope through.
 */
package com.example.comiexhibitionhelper.ui.pages.ordermode

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class ItemSpanLambda(
    private val span: (LazyGridItemSpanScope, Any?) -> GridItemSpan, private val items: List<*>
) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {

    override fun invoke(
        scope: LazyGridItemSpanScope, index: Int
    ): GridItemSpan = span(scope,items[index])

}
