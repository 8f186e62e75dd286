/*
 * Turns a key function of index and item into an index-only key function, looking up the item in
 * items.
 */
package com.example.comiexhibitionhelper.ui.pages.snapshot.detail

import com.example.comiexhibitionhelper.data.model.SnapshotItem

class SnapshotIndexedKey(
    private val key: (Int, SnapshotItem) -> Any,
    private val items: List<SnapshotItem>
) : (Int) -> Any
{
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
