/*
 * Serializable snapshot of ticket sync state: latest ticket and time, two counts, and two UUID
 * lists.
 */
package com.example.comiexhibitionhelper.service

import kotlinx.serialization.Serializable

/**
 * Both UUID lists default to empty, so decoding still succeeds when input omits them.
 */
@Serializable
data class TicketSyncStatus(
    val latestTicketUUID: String?,
    val latestTicketTime: String,
    val totalTicketCount: Int,
    val totalTicketGoodCount: Int,
    val allTicketUUIDs: List<String> = emptyList(),
    val allTicketGoodUUIDs: List<String> = emptyList()
)
