package com.example.comiexhibitionhelper.data.model

/**
 * What DiscountVM.calculateDiscounts gives for a cart: the gift lines, the amount taken off (null
 * when nothing is) and the discounts that applied.
 */
data class DiscountResult(
    val discountTicketGoods: List<DiscountTicketGood>,
    val reductionPrice: Double?,
    val appliedDiscounts: List<Discount>,
)
