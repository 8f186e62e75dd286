/*
 * Draws one lazy-grid cell: the index picks a Good from items, and GoodManageListItem renders it.
 */
package com.example.comiexhibitionhelper.ui.pages.goods

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import com.example.comiexhibitionhelper.data.model.Good

internal class GoodManageListGridItem(private val items: List<Good>) :
    @Composable
    (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope, index: Int) {
        // The index must fall within items; otherwise this lookup throws before anything is drawn.
        val item = items[index]
        GoodManageListItem(item)
    }
}
