package com.example.comiexhibitionhelper.data.model

import kotlinx.serialization.Serializable

/**
 * A sale: its goods, the gifts its discounts gave (discountTicketGoods) and the reduction taken
 * off its total.
 */
@Serializable
data class Ticket(
    val id: Int,
    val group: Group? = null,
    val groupId: Int,
    var total: Double,
    var ticketGoods: List<TicketGood> = listOf(),
    val createTime: String,
    val remark: String? = null,
    val customId: String? = null,
    val uuid: String? = null,
    val reductionPrice: Double? = null,
    val discountTicketGoods: List<DiscountTicketGood>? = null,
)
