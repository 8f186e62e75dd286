/*
 * Pairs a discount with the good its goodId names, or null if none matches.
 */
package com.example.comiexhibitionhelper.data.model.room

import androidx.room.Embedded
import androidx.room.Relation

data class DiscountWithGood(
    @Embedded val discount: Discount,
    @Relation(parentColumn = "goodId", entityColumn = "id") val good: Good?,
)
