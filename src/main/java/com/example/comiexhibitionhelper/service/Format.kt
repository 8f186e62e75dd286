package com.example.comiexhibitionhelper.service

import com.example.comiexhibitionhelper.data.model.TicketGood
import java.text.DecimalFormat
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/** A price without trailing zeros: 12.5 gives "12.5", 100.0 gives "100", null gives "0". */
fun priceFormat(price: Double?): String = DecimalFormat("0.##").format(price ?: 0.0)

/** An amount with thousands separators and two decimals: 1234.5 gives "1,234.50". */
fun priceFormatNumber(price: Double): String = DecimalFormat("#,##0.00").format(price)

@JvmName("priceFormatNumberOf")
fun Double.priceFormatNumber(): String = priceFormatNumber(this)

/**
 * Epoch milliseconds of an ISO-8601 instant ("2024-05-01T10:00:00Z") or local date-time; 0 for a
 * time that is neither (an empty one, say).
 */
fun String.toInstantTimestamp(): Long = runCatching { Instant.parse(this).toEpochMilli() }
    .recoverCatching { LocalDateTime.parse(this).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli() }
    .getOrDefault(0)

/** A creation time shown as "yyyy-MM-dd HH:mm:ss" in the device's time zone; as given when unreadable. */
fun formatDate(time: String): String {
    val millis = time.toInstantTimestamp()
    if (millis == 0L) return time
    return DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
        .format(Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()))
}

fun <T> List<T>.increaseOrDescending(increase: Boolean, sortBy: (T) -> Double): List<T> =
    if (increase) sortedBy(sortBy) else sortedByDescending(sortBy)

/** What is left of [stock] after the given ticket lines. */
fun calculateStorage(stock: Int, ticketGoods: List<TicketGood>): Int =
    stock - ticketGoods.sumOf { it.number }
