package com.example.comiexhibitionhelper.data.model

// 用于存储赠品累加的辅助类：保存赠品id、总数量和累加次数
private data class GiftAccumulation(
    val discountId: Int,
    val good: Good,
    val goodId: Int,
    var totalNumber: Int,
    var timesApplied: Int
)
