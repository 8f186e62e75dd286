package com.example.comiexhibitionhelper.service

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.widget.Toast
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.MultiFormatWriter

/** A code of [content] drawn black on white, or null when the content does not fit the format. */
fun generateCodeBitmap(content: String, format: BarcodeFormat = BarcodeFormat.QR_CODE, width: Int = 512, height: Int = width): Bitmap? =
    try {
        val matrix = MultiFormatWriter().encode(content, format, width, height, mapOf(EncodeHintType.CHARACTER_SET to "UTF-8"))
        val pixels = IntArray(matrix.width * matrix.height) { if (matrix[it % matrix.width, it / matrix.width]) Color.BLACK else Color.WHITE }
        Bitmap.createBitmap(pixels, matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
    } catch (e: Exception) {
        Log.e("qr", "生成失败: ${e.message}")
        null
    }

/** The code with this text (the good's name) written under it. */
private fun String.captionUnder(code: Bitmap?): Bitmap? = code?.let {
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 32f; textAlign = Paint.Align.CENTER; color = Color.BLACK }
    val out = Bitmap.createBitmap(it.width, it.height + 48, Bitmap.Config.ARGB_8888)
    Canvas(out).apply {
        drawColor(Color.WHITE)
        drawBitmap(it, 0f, 0f, null)
        drawText(this@captionUnder, it.width / 2f, it.height + 36f, paint)
    }
    out
}

/** 入库二维码: the QR holds the good's [uuid], as scanning it on the sale and goods pages expects; the receiver is the caption. */
fun String.generateInboundQrCodeBitmap(uuid: String): Bitmap? = captionUnder(generateCodeBitmap(uuid))

/** 入库条码: a Code 128 barcode of the good's [uuid]; the receiver is the caption. */
fun String.generateInboundBarCodeBitmap(uuid: String): Bitmap? =
    captionUnder(generateCodeBitmap(uuid, BarcodeFormat.CODE_128, 720, 200))

/** Saves the bitmap as "[name].png" in the pictures of the gallery (MediaStore); null when it fails. */
fun Context.saveQrCodeToGallery(bitmap: Bitmap, name: String): Uri? {
    val values = ContentValues().apply {
        put(MediaStore.Images.Media.DISPLAY_NAME, "$name.png")
        put(MediaStore.Images.Media.MIME_TYPE, "image/png")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
    }
    val uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
    val saved = uri != null && try {
        contentResolver.openOutputStream(uri)!!.use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    } catch (e: Exception) {
        Log.e("qr", "保存失败: ${e.message}")
        contentResolver.delete(uri, null, null)
        false
    }
    Toast.makeText(this, if (saved) "已保存到相册" else "保存失败", Toast.LENGTH_SHORT).show()
    return if (saved) uri else null
}
