package com.example.comiexhibitionhelper.data.model

import kotlinx.serialization.Serializable

/**
 * A set good lists the ids of its parts in setIds ("3,7"); its stock follows theirs. ticketGoods
 * are the ticket lines that hold this good.
 */
@Serializable
data class Good(
    val id: Int,
    val group: Group? = null,
    val groupId: Int,
    val name: String,
    val price: Double,
    val stock: Int = 0,
    val remark: String? = null,
    val img: String? = null,
    val setIds: String? = null,
    val uuid: String? = null,
    val tags: List<Tag>? = null,
    val ticketGoods: List<TicketGood>? = null,
)
