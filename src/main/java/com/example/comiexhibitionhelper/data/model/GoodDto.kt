package com.example.comiexhibitionhelper.data.model

import kotlinx.serialization.Serializable

/** The fields sent when a good is added or edited; setIds makes it a set good. */
@Serializable
data class GoodDto(
    val name: String,
    val price: Double,
    val stock: Int,
    val remark: String? = null,
    val tags: List<String> = listOf(),
    val setIds: String? = null,
    val uuid: String? = null,
    val img: String? = null,
)
