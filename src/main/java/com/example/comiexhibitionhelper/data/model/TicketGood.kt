package com.example.comiexhibitionhelper.data.model

import kotlinx.serialization.Serializable

/** One line of a ticket: number pieces of good. */
@Serializable
data class TicketGood(
    val id: Int? = null,
    val ticket: Ticket? = null,
    val ticketId: Int? = null,
    val number: Int,
    val good: Good,
    val goodId: Int,
    val remark: String? = null,
)
