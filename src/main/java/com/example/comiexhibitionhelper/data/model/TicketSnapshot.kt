package com.example.comiexhibitionhelper.data.model

import kotlinx.serialization.Serializable

/** A ticket's pick list taken in from its QR (or made when the ticket is saved). */
@Serializable
data class TicketSnapshot(
    val id: String,
    val state: String,
    val createTime: String,
    val list: List<SnapshotItem>,
)

/** One good to pick: [number] of [name]; id numbers the items within their snapshot. */
@Serializable
data class SnapshotItem(
    val id: Int?,
    val snapshotId: String,
    val name: String,
    val number: Int,
    val goodId: Int? = null,
    val goodUuid: String? = null,
)

/** Where a snapshot's picking stands. */
enum class SnapshotState(val value: String) {
    New("new"),
    Pending("pending"),
    Finished("finished"),
}

/** The type a QR names: State is a snapshot's state change, no type is a whole ticket. */
enum class QrcodeType(val value: String) {
    State("state"),
}
