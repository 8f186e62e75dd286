/*
 * Serializable sync payload carrying ticket records alongside their ticket-good entries.
 */
package com.example.comiexhibitionhelper.data.model

import kotlinx.serialization.Serializable

@Serializable
data class SyncTicketData(
    val tickets: List<SyncTicket>,
    val ticketGoods: List<SyncTicketGood>
)
