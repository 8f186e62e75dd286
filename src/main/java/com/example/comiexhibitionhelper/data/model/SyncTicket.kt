/*
 * Ticket record, serializable with kotlinx.serialization, where every field except createTime has
 * a default.
 */
package com.example.comiexhibitionhelper.data.model

import kotlinx.serialization.Serializable

/**
 * Decoding input without createTime fails, since it alone has no default.
 */
@Serializable
data class SyncTicket(
    val id: Int? = null,
    val groupId: Int? = null,
    val total: Double = 0.0,
    val createTime: String,
    val remark: String? = "",
    val customId: String? = "",
    val uuid: String? = null,
    val reductionPrice: Double? = null
)
