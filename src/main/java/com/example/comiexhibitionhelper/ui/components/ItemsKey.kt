/*
 * Adapts a per-device key function into an index-based key lookup over items.
 */
package com.example.comiexhibitionhelper.ui.components

import com.example.comiexhibitionhelper.service.SyncDevice

/**
 * 按索引取出列表项，并返回由 [key] 计算出的 key
 * */
class ItemsKey(
    private val key: (SyncDevice) -> Any,
    private val items: List<SyncDevice>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
