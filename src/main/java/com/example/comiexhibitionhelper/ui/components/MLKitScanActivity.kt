/*
 * Shows a full-screen camera preview and decodes frames with ZXing until one yields text, then
 * finishes with that text as its result. The SurfaceView's holder callbacks own the camera: it is
 * opened in surfaceCreated and released in surfaceDestroyed. Frames arrive on the UI thread, go
 * one at a time to a single background thread for decoding, and the outcome is posted back to the
 * UI thread.
 */
package com.example.comiexhibitionhelper.ui.components

import android.app.Activity
import android.content.Intent
import android.hardware.Camera
import android.os.Bundle
import android.util.Log
import android.view.SurfaceHolder
import android.view.SurfaceView
import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import java.util.concurrent.Executors

/**
 * 相机扫码：预览相机画面，逐帧识别二维码或条码，识别到后把内容放进 "scan_result" 返回 (RESULT_OK)。
 * 没有相机或无法打开时以 RESULT_CANCELED 返回。
 */
@Suppress("DEPRECATION")
class MLKitScanActivity : Activity(), SurfaceHolder.Callback, Camera.PreviewCallback {
    private var camera: Camera? = null
    private val reader = MultiFormatReader()
    private val executor = Executors.newSingleThreadExecutor()
    // A frame is being decoded; later frames are skipped until it is done.
    private var decoding = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(SurfaceView(this).also { it.holder.addCallback(this) })
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        try {
            // If opening or setting up the camera throws, the catch below logs the error and ends
            // the activity as cancelled. The 90 degree turn rotates only the preview on screen,
            // not the frame bytes given to the decoder.
            camera = Camera.open().apply {
                setDisplayOrientation(90)
                setPreviewDisplay(holder)
                setPreviewCallback(this@MLKitScanActivity)
                startPreview()
            }
        } catch (e: Exception) {
            Log.e("qr", "无法打开相机: ${e.message}")
            setResult(RESULT_CANCELED)
            finish()
        }
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        camera?.apply {
            setPreviewCallback(null)
            stopPreview()
            release()
        }
        camera = null
    }

    override fun onPreviewFrame(data: ByteArray, camera: Camera) {
        // The flag is read and written only on the UI thread, here and inside runOnUiThread, so no
        // lock is needed. After a hit it stays set, so no further frame is decoded before the
        // activity ends.
        if (decoding) return
        decoding = true
        val size = camera.parameters.previewSize
        executor.execute {
            // Only the luminance plane is read: the crop covers the whole preview, and NV21 stores
            // the Y bytes first, so the first width × height bytes are enough.
            val source = PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false)
            val text = try {
                reader.decodeWithState(BinaryBitmap(HybridBinarizer(source))).text
            } catch (e: ReaderException) {
                null
            } finally {
                reader.reset()
            }
            runOnUiThread {
                if (text.isNullOrEmpty()) {
                    decoding = false
                } else if (!isFinishing) {
                    setResult(RESULT_OK, Intent().putExtra("scan_result", text))
                    finish()
                }
            }
        }
    }

    override fun onDestroy() {
        executor.shutdown()
        super.onDestroy()
    }
}
