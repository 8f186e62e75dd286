/*
 * Replacement for com.king.mlkit's BarcodeDecoder (no registry serves it): decodes the codes in a
 * picture off the main thread with ZXing and hands them to the listeners on the main thread, only the
 * members the app calls. Where ZXing's detector finds no code, it tries again with the detector that
 * looks for every QR in the picture, then with the picture taken as the code alone.
 */
package com.king.mlkit.vision.barcode

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.multi.GenericMultipleBarcodeReader
import com.google.zxing.multi.qrcode.QRCodeMultiReader
import java.util.concurrent.Executors

object BarcodeDecoder {
    private val executor = Executors.newSingleThreadExecutor()
    private val hints = mapOf(DecodeHintType.TRY_HARDER to true, DecodeHintType.CHARACTER_SET to "UTF-8")
    private val pureHints = hints + (DecodeHintType.PURE_BARCODE to true)

    /** A picture without a code succeeds with an empty list; an unreadable one fails. */
    fun process(bitmap: Bitmap, options: BarcodeScannerOptions): BarcodeTask {
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val task = BarcodeTask()
        executor.execute {
            val result = runCatching {
                val image = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels)))
                val codes = read { GenericMultipleBarcodeReader(MultiFormatReader()).decodeMultiple(image, hints) }
                    ?: read { QRCodeMultiReader().decodeMultiple(image, hints) }
                    ?: read { arrayOf(MultiFormatReader().decode(image, pureHints)) }
                codes.orEmpty().map { Barcode(it.text) }
            }
            Handler(Looper.getMainLooper()).post { task.complete(result) }
        }
        return task
    }

    /** The codes [decode] finds, or null where it finds none. */
    private fun <T> read(decode: () -> Array<T>): Array<T>? =
        try {
            decode().takeIf { it.isNotEmpty() }
        } catch (e: NotFoundException) {
            null
        }
}

class BarcodeTask internal constructor() {
    private var result: Result<List<Barcode>>? = null
    private val successListeners = mutableListOf<(List<Barcode>) -> Unit>()
    private val failureListeners = mutableListOf<(Exception) -> Unit>()

    fun addOnSuccessListener(listener: (List<Barcode>) -> Unit) = apply {
        successListeners += listener
        result?.onSuccess(listener)
    }

    fun addOnFailureListener(listener: (Exception) -> Unit) = apply {
        failureListeners += listener
        result?.onFailure { listener(it as? Exception ?: Exception(it)) }
    }

    internal fun complete(result: Result<List<Barcode>>) {
        this.result = result
        result.onSuccess { list -> successListeners.forEach { it(list) } }
            .onFailure { e -> failureListeners.forEach { it(e as? Exception ?: Exception(e)) } }
    }
}
