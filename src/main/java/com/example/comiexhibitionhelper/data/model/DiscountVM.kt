package com.example.comiexhibitionhelper.data.model

private fun buildGiftKey(discount: Discount, good: Good): String {
    // Uses id first, then uuid, then name plus hashCode when both are null.
    val base = discount.id?.toString() ?: discount.uuid ?: "${discount.name}_${discount.hashCode()}"
    return "${base}_${good.id}"
}
