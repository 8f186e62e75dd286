/*
 * Defines the Discount row that Room stores and that kotlinx.serialization can also encode, so one
 * class serves as both the database row and the serialized form.
 */
package com.example.comiexhibitionhelper.data.model.room

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import kotlinx.serialization.Serializable

/**
 * Room names the table Discount. A null id lets Room assign one on insert. Explicit column names
 * keep the schema unchanged if properties are renamed.
 */
@Entity
@Serializable
data class Discount(
    @PrimaryKey(autoGenerate = true) @ColumnInfo(name = "id") val id: Int? = null,
    @ColumnInfo(name = "name") val name: String,
    @ColumnInfo(name = "type") val type: Int,
    @ColumnInfo(name = "groupId") val groupId: Int,
    @ColumnInfo(name = "conditionPrice") val conditionPrice: Double,
    @ColumnInfo(name = "goodId") val goodId: Int? = null,
    @ColumnInfo(name = "goodNum") val goodNum: Int? = null,
    @ColumnInfo(name = "reductionPrice") val reductionPrice: Double? = null,
    @ColumnInfo(name = "isActive") val isActive: Boolean = true,
    @ColumnInfo(name = "remark") val remark: String? = null,
    @ColumnInfo(name = "uuid") val uuid: String? = null,
    @ColumnInfo(name = "repeatCalculation") val repeatCalculation: Boolean = false,
)
