/*
 * Serializable ticket-good entry for syncing; the database ids are optional, while number and
 * goodId must always be present.
 */
package com.example.comiexhibitionhelper.data.model

import kotlinx.serialization.Serializable

/**
 * When remark is absent, deserialization fills in an empty string; an explicit null stays null.
 */
@Serializable
data class SyncTicketGood(
    val id: Int? = null,
    val ticketId: Int? = null,
    val number: Int,
    val goodId: Int,
    val remark: String? = "",

    //同步供使用
    val goodUUID: String? = null,
    val ticketUUID: String? = null
)
