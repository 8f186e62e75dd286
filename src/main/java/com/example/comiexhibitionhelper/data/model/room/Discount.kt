package com.example.comiexhibitionhelper.data.model.room

import androidx.room.ColumnInfo
import kotlinx.serialization.Serializable

/**
 * Column names are fixed by ColumnInfo, but kotlinx serialization uses the property names, so
 * renaming a property changes the serialized keys while the stored columns stay the same.
 */
@Serializable
data class Discount(
    @ColumnInfo(name = "id") val id: Int? = null,
    @ColumnInfo(name = "name") val name: String,
    @ColumnInfo(name = "type") val type: Int,
    @ColumnInfo(name = "group_id") val groupId: Int,
    @ColumnInfo(name = "condition_price") val conditionPrice: Double,
    @ColumnInfo(name = "good_id") val goodId: Int? = null,
    @ColumnInfo(name = "good_num") val goodNum: Int? = null,
    @ColumnInfo(name = "reduction_price") val reductionPrice: Double? = null,
    @ColumnInfo(name = "is_active") val isActive: Boolean = true,
    @ColumnInfo(name = "remark") val remark: String? = null,
    @ColumnInfo(name = "uuid") val uuid: String? = null,
    @ColumnInfo(name = "repeat_calculation") val repeatCalculation: Boolean = false,
)
