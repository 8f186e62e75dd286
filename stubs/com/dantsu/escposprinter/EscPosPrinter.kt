/*
 * Stand-in for the ESC/POS thermal printer library (com.dantsu.escposprinter, served by JitPack
 * only): a Bluetooth connection to a paired printer, and a printer that turns the formatted text
 * into ESC/POS bytes and writes them to it. Only the tags the app's templates use are known:
 * [L], [C] and [R] (alignment; [L]a[R]b puts a and b at both ends of one line),
 * <qrcode>…</qrcode> and <barcode>…</barcode> (CODE128).
 */
package com.dantsu.escposprinter

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.nio.charset.Charset
import java.util.UUID

/** The serial-port (SPP) link to a paired Bluetooth printer. */
class BluetoothConnection(private val device: BluetoothDevice) {
    private var socket: BluetoothSocket? = null

    @SuppressLint("MissingPermission")
    fun connect(): BluetoothConnection {
        val s = device.createRfcommSocketToServiceRecord(SPP_UUID)
        try {
            s.connect()
        } catch (e: IOException) {
            s.close()
            throw e
        }
        socket = s
        return this
    }

    fun write(bytes: ByteArray) {
        val out = (socket ?: throw IOException("not connected")).outputStream
        out.write(bytes)
        out.flush()
    }

    fun disconnect() {
        socket?.close()
        socket = null
    }

    companion object {
        val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    }
}

class EscPosPrinter(
    private val connection: BluetoothConnection,
    private val printerNbrCharactersPerLine: Int = 32,
) {
    /** Prints [text]; on a write failure the printer is disconnected and null is returned. */
    fun printFormattedText(text: String): EscPosPrinter? {
        return try {
            connection.write(format(text))
            this
        } catch (e: IOException) {
            Log.e("EscPosPrinter", "print failed", e)
            disconnectPrinter()
            null
        }
    }

    fun disconnectPrinter(): EscPosPrinter {
        connection.disconnect()
        return this
    }

    /** The ESC/POS bytes of [text]: initialise, each line, then feed the paper out. */
    private fun format(text: String): ByteArray {
        val out = ByteArrayOutputStream()
        out.write(byteArrayOf(ESC, '@'.code.toByte()))
        text.trimEnd('\n').split("\n").forEach { line ->
            val segments = TAG.findAll(line).map { it.groupValues[1] to it.range }.toList()
            val parts = if (segments.isEmpty()) {
                listOf("L" to line)
            } else {
                segments.mapIndexed { i, (align, range) ->
                    val end = if (i + 1 < segments.size) segments[i + 1].second.first else line.length
                    align to line.substring(range.last + 1, end)
                }
            }
            val (align, content) = parts.first()
            out.write(byteArrayOf(ESC, 'a'.code.toByte(), ALIGN.getValue(align)))
            val qr = QR.matchEntire(content.trim())
            val barcode = BARCODE.matchEntire(content.trim())
            when {
                qr != null -> out.write(qrCode(qr.groupValues[1].toByteArray(GBK)))
                barcode != null -> out.write(barcode128(barcode.groupValues[1].toByteArray(GBK)))
                parts.size == 1 -> out.write(content.toByteArray(GBK))
                else -> {
                    // The last part ends at the right edge; the others run from the left.
                    val left = parts.dropLast(1).joinToString(" ") { it.second }
                    val right = parts.last().second
                    val gap = (printerNbrCharactersPerLine - columns(left) - columns(right)).coerceAtLeast(1)
                    out.write((left + " ".repeat(gap) + right).toByteArray(GBK))
                }
            }
            out.write(LF.toInt())
        }
        out.write(byteArrayOf(ESC, 'd'.code.toByte(), 3))
        return out.toByteArray()
    }

    /** Printed width: a character outside Latin-1 (a Chinese one) takes two columns. */
    private fun columns(s: String) = s.sumOf { if (it.code > 0xFF) 2L else 1L }.toInt()

    private fun qrCode(data: ByteArray): ByteArray {
        val out = ByteArrayOutputStream()
        out.write(byteArrayOf(GS, '('.code.toByte(), 'k'.code.toByte(), 4, 0, 49, 65, 50, 0)) // model 2
        out.write(byteArrayOf(GS, '('.code.toByte(), 'k'.code.toByte(), 3, 0, 49, 67, 6)) // module size
        out.write(byteArrayOf(GS, '('.code.toByte(), 'k'.code.toByte(), 3, 0, 49, 69, 49)) // level M
        val n = data.size + 3
        out.write(byteArrayOf(GS, '('.code.toByte(), 'k'.code.toByte(), (n and 0xFF).toByte(), (n shr 8).toByte(), 49, 80, 48))
        out.write(data)
        out.write(byteArrayOf(GS, '('.code.toByte(), 'k'.code.toByte(), 3, 0, 49, 81, 48)) // print
        return out.toByteArray()
    }

    private fun barcode128(data: ByteArray): ByteArray {
        val out = ByteArrayOutputStream()
        out.write(byteArrayOf(GS, 'H'.code.toByte(), 2)) // human-readable text below
        out.write(byteArrayOf(GS, 'h'.code.toByte(), 80)) // height in dots
        out.write(byteArrayOf(GS, 'w'.code.toByte(), 2)) // module width
        out.write(byteArrayOf(GS, 'k'.code.toByte(), 73, (data.size + 2).toByte(), '{'.code.toByte(), 'B'.code.toByte()))
        out.write(data)
        return out.toByteArray()
    }

    companion object {
        const val ESC: Byte = 0x1B
        const val GS: Byte = 0x1D
        const val LF: Byte = 0x0A
        private val ALIGN = mapOf("L" to 0.toByte(), "C" to 1.toByte(), "R" to 2.toByte())
        private val TAG = Regex("""\[([LCR])]""")
        private val QR = Regex("<qrcode>(.*)</qrcode>")
        private val BARCODE = Regex("<barcode>(.*)</barcode>")
        private val GBK: Charset = Charset.forName("GBK")
    }
}
