/*
 * One line of a ticket: number units of the good goodId, under ticket ticketId.
 */
package com.example.comiexhibitionhelper.data.model.room

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
data class TicketGood(
    @PrimaryKey(autoGenerate = true) val id: Int? = null,
    val ticketId: Int?,
    val number: Int,
    val goodId: Int,
    val remark: String? = null,
)
