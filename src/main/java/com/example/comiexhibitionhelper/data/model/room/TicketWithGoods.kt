/*
 * Room builds these by matching each ticket's id to the ticketId of TicketGood and
 * DiscountTicketGood rows, then each row's goodId to a Good id.
 */
package com.example.comiexhibitionhelper.data.model.room

import androidx.room.Embedded
import androidx.room.Relation

/** A ticket with its lines and its gift lines, each with its good. */
data class TicketWithGoods(
    @Embedded val ticket: Ticket,
    @Relation(entity = TicketGood::class, parentColumn = "id", entityColumn = "ticketId")
    val ticketGoods: List<TicketGoodWithGood>,
    @Relation(entity = DiscountTicketGood::class, parentColumn = "id", entityColumn = "ticketId")
    val discountTicketGoods: List<DiscountTicketGoodWithGood>,
)

/**
 * A ticket line together with the good it sells.
 */
data class TicketGoodWithGood(
    @Embedded val ticketGood: TicketGood,
    @Relation(parentColumn = "goodId", entityColumn = "id") val good: Good,
)

/**
 * A gift line together with the good it gives.
 */
data class DiscountTicketGoodWithGood(
    @Embedded val discountTicketGood: DiscountTicketGood,
    @Relation(parentColumn = "goodId", entityColumn = "id") val good: Good,
)
