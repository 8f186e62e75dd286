package com.example.comiexhibitionhelper.data.model

import kotlinx.serialization.Serializable

/** A gift line of a ticket, given by the discount discountId. */
@Serializable
data class DiscountTicketGood(
    val id: Int? = null,
    val ticket: Ticket? = null,
    val ticketId: Int? = null,
    val number: Int,
    val good: Good,
    val goodId: Int,
    val discountId: Int? = null,
    val remark: String? = null,
)
