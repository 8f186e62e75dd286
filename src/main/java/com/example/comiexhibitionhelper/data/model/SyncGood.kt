package com.example.comiexhibitionhelper.data.model

import kotlinx.serialization.Serializable

/** A good as it is sent to another device (QR, Bluetooth or Wi-Fi). */
@Serializable
data class SyncGood(
    val id: Int,
    val name: String,
    val price: Double,
    val stock: Int,
    val tags: List<String> = listOf(),
    val setIds: String? = null,
    val remark: String? = null,
    val uuid: String? = null,
)
