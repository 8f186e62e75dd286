package com.example.comiexhibitionhelper.service

import com.example.comiexhibitionhelper.data.model.Good
import com.example.comiexhibitionhelper.data.model.Ticket
import com.example.comiexhibitionhelper.data.model.TicketGood

/*
 * The formatted text the Bluetooth printer prints: a line each, [L]/[C]/[R] aligning it
 * ([L]a[R]b puts a and b at both ends), <qrcode> and <barcode> printing a code.
 */

private val separator = "[C]" + "-".repeat(32)

/** A receipt: the ticket's id and time, a line per good with its subtotal, and the total. */
fun getTicketTemplate(ticket: Ticket?, goods: List<TicketGood>): String {
    val lines = mutableListOf("[C]销售小票")
    if (ticket != null) {
        lines += "[L]单号[R]#${ticket.id}"
        lines += "[L]时间[R]${formatDate(ticket.createTime)}"
    }
    lines += separator
    goods.forEach {
        lines += "[L]${it.good.name} x${it.number}[R]￥${priceFormat(it.good.price * it.number)}"
    }
    lines += separator
    lines += "[L]合计[R]￥${priceFormat(ticket?.total ?: goods.sumOf { it.good.price * it.number })}"
    return lines.joinToString("\n") + "\n"
}

/** A good's label: its name, price and its code (the uuid that scanning looks up) as a QR. */
fun getGoodQrTemplate(good: Good): String = goodLabel(good, "qrcode")

/** The same label with the code as a CODE128 barcode. */
fun getGoodBarCodeTemplate(good: Good): String = goodLabel(good, "barcode")

private fun goodLabel(good: Good, tag: String): String =
    "[C]${good.name}\n[C]￥${priceFormat(good.price)}\n[C]<$tag>${good.uuid.orEmpty()}</$tag>\n"
