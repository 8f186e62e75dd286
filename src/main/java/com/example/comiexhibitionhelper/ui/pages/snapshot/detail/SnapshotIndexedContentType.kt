package com.example.comiexhibitionhelper.ui.pages.snapshot.detail

import com.example.comiexhibitionhelper.data.model.SnapshotItem

class SnapshotIndexedContentType(
    private val items: List<SnapshotItem>
) : (Int) -> Any?
{
    // Items share no content type; the item is only looked up.
    override fun invoke(index: Int): Any? {
        // An index outside items still throws here.
        items[index]
        return null
    }
}
