package com.example.comiexhibitionhelper.data.model

import kotlinx.serialization.Serializable

/** A club's stall; goods, tickets and discounts belong to one group. */
@Serializable
data class Group(
    val id: Int,
    val name: String,
)
