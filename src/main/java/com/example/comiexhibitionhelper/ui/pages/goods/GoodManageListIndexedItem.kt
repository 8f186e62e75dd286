/*
 * Draws one lazy-column row: the index picks a Good from items. LazyColumnSpacers receives that
 * same index, plus a content block that renders the Good with GoodManageListItem.
 */
package com.example.comiexhibitionhelper.ui.pages.goods

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.example.comiexhibitionhelper.data.model.Good
import com.example.comiexhibitionhelper.ui.components.LazyColumnSpacers

internal class GoodManageListIndexedItem(private val items: List<Good>) :
    @Composable
    (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        LazyColumnSpacers(index) {
            GoodManageListItem(item)
        }
    }
}
