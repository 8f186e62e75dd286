package com.example.comiexhibitionhelper.data.model

import kotlinx.serialization.Serializable

/**
 * Which optional fields matter depends on type: goodId and goodNum for 1, reductionPrice for 2;
 * nested objects may be absent.
 */
@Suppress("unused")
@Serializable
data class Discount(
    val id: Int? = null,
    val name: String,
    val type: Int,  // 1 - 满赠（直接赠送）; 2 - 满减（减钱）
    val group: Group? = null,
    val groupId: Int,  // 活动作用组
    val conditionPrice: Double,  // 触发优惠条件的最低价格
    // 赠送
    val good: Good? = null,
    val goodId: Int? = null,
    val goodNum: Int? = null,
    // 减钱
    val reductionPrice: Double? = null,
    val isActive: Boolean = true,  // 活动是否仍在进行中
    val remark: String? = null,
    val uuid: String? = null,

    val repeatCalculation: Boolean = false  // 是否重复计算利益
)
