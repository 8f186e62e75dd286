package com.example.comiexhibitionhelper.service

import kotlinx.serialization.Serializable

/**
 * 同步请求类型枚举
 */
@Serializable
enum class SyncRequestType {
    /**
     * Serialized by constant name, so renaming one changes the wire value.
     */
    GOODS_SYNC,        // 商品同步
    DISCOUNT_SYNC,     // 折扣同步
    TICKET_DATA,       // 票据数据
    TICKET_RESPONSE,   // 票据响应
    SYNC_STATUS,       // 同步状态
    DISCOVER           // 设备发现
}
