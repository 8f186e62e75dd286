/*
 * Serializable value holder for one discount record; it carries fields only and has no logic.
 */
package com.example.comiexhibitionhelper.data.model

import kotlinx.serialization.Serializable

/**
 * When decoding, properties with defaults may be missing, but missing id, name, type, groupId or
 * conditionPrice makes decoding fail.
 */
@Serializable
data class SyncDiscount(
    val id: Int,
    val name: String,
    val type: Int,
    val groupId: Int,
    val conditionPrice: Double,
    val goodId: Int? = null,
    val goodNum: Int? = null,
    val reductionPrice: Double? = null,
    val isActive: Boolean = true,
    val remark: String? = null,
    val uuid: String? = null,
    val goodUUID: String? =null
)
