/*
 * Serializable discount payload sent as JSON when creating or updating; optional fields default to
 * null, active to true, repetition off.
 */
package com.example.comiexhibitionhelper.data.model

import kotlinx.serialization.Serializable

@Serializable
data class DiscountDto(
    val name: String,
    val type: Int,
    val conditionPrice: Double,
    val goodId: Int? = null,
    val goodNum: Int? = null,
    val reductionPrice: Double? = null,
    val isActive: Boolean = true,
    val remark: String? = null,
    val repeatCalculation: Boolean = false
)
