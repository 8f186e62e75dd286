/*
 * A Room row for one sale, with its total, creation time and optional reduction; its lines refer
 * to its id.
 */
package com.example.comiexhibitionhelper.data.model.room

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
data class Ticket(
    @PrimaryKey(autoGenerate = true) val id: Int? = null,
    val groupId: Int?,
    val total: Double,
    val createTime: String,
    val remark: String? = null,
    val customId: String? = null,
    val uuid: String? = null,
    val reductionPrice: Double? = null,
)
