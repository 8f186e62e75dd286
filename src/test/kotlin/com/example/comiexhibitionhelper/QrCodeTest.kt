/*
 * Exercises the QR and barcode helpers on a bare ComponentActivity. The picker and camera tests
 * compose useQrSelector or useQrScanner to capture their start function, call it on the UI thread,
 * check which activity was started, and feed a result back through Robolectric's activity shadow.
 * Other tests save a generated inbound QR to the gallery and pick it back, type keys as a scanner
 * gun would, and draw QrDialog into a bitmap and decode it with BarcodeDecoder. Whatever the
 * callbacks report lands in results and messages.
 */
package com.example.comiexhibitionhelper

import android.Manifest
import android.app.Activity.RESULT_OK
import android.app.Application
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.provider.MediaStore
import android.view.KeyEvent
import android.view.WindowManagerGlobal
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.core.app.ApplicationProvider
import com.example.comiexhibitionhelper.data.model.GlobalStore
import com.example.comiexhibitionhelper.service.generateInboundQrCodeBitmap
import com.example.comiexhibitionhelper.service.saveQrCodeToGallery
import com.example.comiexhibitionhelper.ui.components.MLKitScanActivity
import com.example.comiexhibitionhelper.ui.components.QrDialog
import com.example.comiexhibitionhelper.ui.components.SnackbarType
import com.example.comiexhibitionhelper.ui.components.UseMessageParams
import com.example.comiexhibitionhelper.ui.components.useBarcodeScannerGun
import com.example.comiexhibitionhelper.ui.components.useQrScanner
import com.example.comiexhibitionhelper.ui.components.useQrSelector
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.king.mlkit.vision.barcode.BarcodeDecoder
import kotlinx.coroutines.Job
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream

/** Scanning with the camera, picking a QR image, the scanner gun, saving an inbound QR and the ticket QR dialog. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class QrCodeTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Values passed to the helpers' result callbacks, in order.
     */
    private val results = mutableListOf<String>()
    private val messages = mutableListOf<UseMessageParams>()
    /**
     * Records each message request and returns a new Job that nothing else uses.
     */
    private val useMessage: (UseMessageParams) -> Job = { messages += it; Job() }

    @After
    fun reset() = resetApp(context)

    /** Picks [image] through useQrSelector as the system picker would hand it back. */
    private fun pick(image: Uri) {
        lateinit var select: () -> Unit
        // Composing the helper is what produces its start function; it is captured so it can be
        // called outside composition.
        rule.setContent { select = useQrSelector(useMessage) { results += it }.checkPermissionAndSelect }
        rule.runOnUiThread { select() }
        val shadow = shadowOf(rule.activity)
        val started = shadow.peekNextStartedActivityForResult()
        assertEquals(Intent.ACTION_GET_CONTENT, started.intent.action)
        shadow.receiveResult(started.intent, RESULT_OK, Intent().setData(image))
        // Returns after a code or an error message has arrived; the caller asserts which of the
        // two it was.
        idleUntil { results.isNotEmpty() || messages.isNotEmpty() }
    }

    @Test
    fun aSavedInboundQrLandsInTheGalleryAndPickingItGivesTheGoodBack() {
        val uuid = "0b6f3c1e-8a3d-4c5e-9f10-2a7b8c9d0e1f"
        val png = ByteArrayOutputStream()
        val resolver = shadowOf(context.contentResolver)
        // Writes to this Uri go into png, which captures the bytes the save produces.
        resolver.registerOutputStream(Uri.parse("${MediaStore.Images.Media.EXTERNAL_CONTENT_URI}/1"), png)

        // Both !! fail the test if the bitmap could not be made or the save returned no Uri.
        val uri = context.saveQrCodeToGallery("徽章".generateInboundQrCodeBitmap(uuid)!!, "入库二维码_$uuid")!!
        // single() asserts that the save made exactly one insert.
        val row = resolver.insertStatements.single()
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row.uri)
        assertEquals("入库二维码_$uuid.png", row.contentValues.getAsString(MediaStore.Images.Media.DISPLAY_NAME))
        assertEquals("image/png", row.contentValues.getAsString(MediaStore.Images.Media.MIME_TYPE))

        // The captured bytes are served back for the returned Uri, so picking reads exactly the
        // image that was saved.
        resolver.registerInputStream(uri, ByteArrayInputStream(png.toByteArray()))
        pick(uri)
        // Picking the inbound QR yields only the uuid, without the good's name.
        assertEquals(listOf(uuid), results)
    }

    @Test
    fun aPictureWithoutACodeIsReportedAsNotRecognised() {
        val blank = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888).apply { eraseColor(android.graphics.Color.WHITE) }
        val png = ByteArrayOutputStream().also { blank.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val uri = Uri.parse("content://media/external/images/media/7")
        shadowOf(context.contentResolver).registerInputStream(uri, ByteArrayInputStream(png.toByteArray()))
        pick(uri)
        assertEquals(emptyList<String>(), results)
        // The picker reports one error message and passes no result.
        assertEquals("未能识别到二维码" to SnackbarType.Error, messages.single().let { it.msg to it.type })
    }

    @Test
    fun theCameraScanReturnsItsResultToTheCaller() {
        // Camera permission is granted first, so calling the scan function starts the scan
        // activity directly.
        shadowOf(context as Application).grantPermissions(Manifest.permission.CAMERA)
        lateinit var scan: () -> Unit
        rule.setContent { scan = useQrScanner(useMessage) { results += it }.checkPermissionAndScan }
        rule.runOnUiThread { scan() }
        val shadow = shadowOf(rule.activity)
        val started = shadow.peekNextStartedActivityForResult()
        assertEquals(MLKitScanActivity::class.java.name, started.intent.component!!.className)
        // The result is returned under the "scan_result" extra, which the helper passes to its
        // callback unchanged.
        shadow.receiveResult(started.intent, RESULT_OK, Intent().putExtra("scan_result", "A1-12"))
        rule.waitForIdle()
        assertEquals(listOf("A1-12"), results)
    }

    @Test
    fun aScannerGunCodeReachesOnScanOnce() {
        rule.setContent { useBarcodeScannerGun({ results += it }, true)() }
        rule.waitForIdle()
        // Digits 6, 9, 0, 1 and then two Enters; only one result is expected, so the second Enter,
        // with nothing typed before it, produces nothing.
        val keys = listOf(KeyEvent.KEYCODE_6, KeyEvent.KEYCODE_9, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_ENTER)
        rule.runOnUiThread {
            keys.forEach {
                // Each key gets a down and an up event, as a physical key press does.
                rule.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, it))
                rule.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, it))
            }
        }
        rule.waitForIdle()
        assertEquals(listOf("6901"), results)
    }

    @Test
    fun theTicketQrHoldsThePrefixedIdDateAndGoods() {
        // With prefix "A1" the id "12" is encoded as "A1-12".
        GlobalStore.qrcodePrefix.value = "A1"
        rule.setContent { QrDialog(id = "12", date = "2024-05-01T10:00:00Z", ticketGoods = listOf(arrayOf("徽章", "2")), onDismissRequest = {}) }
        rule.waitForIdle()
        val global = WindowManagerGlobal.getInstance()
        // The dialog's window is the last root view registered, so drawing it captures the QR as
        // displayed.
        val dialog = global.viewRootNames.map { global.getRootView(it) }.last()
        val shot = Bitmap.createBitmap(dialog.width, dialog.height, Bitmap.Config.ARGB_8888).also { dialog.draw(Canvas(it)) }
        // The rendered dialog is also written to target for inspection.
        java.io.File("target/qr-dialog.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }

        // rawValue is what was encoded; the listener adds each decoded code to results.
        BarcodeDecoder.process(shot, BarcodeScannerOptions.Builder().build()).addOnSuccessListener { list -> list.forEach { results += it.rawValue!! } }
        idleUntil { results.isNotEmpty() }
        // The whole payload is compared, including the state and type fields, which are null here.
        assertEquals("""{"id":"A1-12","date":"2024-05-01T10:00:00Z","goods":[["徽章","2"]],"state":null,"type":null}""", results.single())
    }
}
