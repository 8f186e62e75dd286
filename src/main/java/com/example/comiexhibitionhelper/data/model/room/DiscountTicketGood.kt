package com.example.comiexhibitionhelper.data.model.room

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A gift line of a ticket, given by the discount discountId. */
@Entity
data class DiscountTicketGood(
    @PrimaryKey(autoGenerate = true) val id: Int? = null,
    val ticketId: Int?,
    val number: Int,
    val goodId: Int,
    val discountId: Int? = null,
    val remark: String? = null,
)
