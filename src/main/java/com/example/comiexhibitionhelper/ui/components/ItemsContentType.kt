/*
 * Adapts a per-device content-type function into an index-based lookup over items.
 */
package com.example.comiexhibitionhelper.ui.components

import com.example.comiexhibitionhelper.service.SyncDevice

/**
 * 按索引取出列表项，并返回由 [contentType] 计算出的 contentType
 * */
class ItemsContentType(
    private val contentType: (SyncDevice) -> Any?,
    private val items: List<SyncDevice>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // An out-of-range index throws IndexOutOfBoundsException from List.get.
        return contentType(items[index])
    }
}
