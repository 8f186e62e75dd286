/*
 * Drives MainActivity through order mode under Robolectric, using two stored goods and a simulated
 * USB order display. The tests enable order mode from settings, place a customer's order and read
 * back the JSON written to USB, send an order to two Bluetooth peers that each have their own
 * database, and leave order mode with the password. ClaimedConnection records each USB connection
 * when the app claims an interface, which makes the written bytes readable. SocketPerDevice gives
 * each Bluetooth address its own socket, so the test can wire the socket the app will use.
 * orderModeOn writes the preferences the settings page would and then launches the activity. reset
 * closes scenario, so every test must launch one.
 */
package com.example.comiexhibitionhelper

import android.Manifest
import android.app.Activity.RESULT_OK
import android.app.Application
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.net.Uri
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.room.Room
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.comiexhibitionhelper.data.model.GlobalStore
import com.example.comiexhibitionhelper.data.model.room.Good
import com.example.comiexhibitionhelper.service.AppDatabase
import com.example.comiexhibitionhelper.service.BluetoothSyncService
import com.example.comiexhibitionhelper.service.PreferencesKeys
import com.example.comiexhibitionhelper.service.PreferencesManager
import com.example.comiexhibitionhelper.service.gatt.SYNC_SERVICE_UUID
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.double
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowUsbDeviceConnection

/** Order mode: its settings page, the customers' order page, leaving it, and the order sent over USB. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi", shadows = [OrderModeTest.ClaimedConnection::class])
class OrderModeTest {
    /** Robolectric's USB connection, remembered once the app claims its interface (its written bytes can then be read). */
    @Implements(UsbDeviceConnection::class)
    class ClaimedConnection : ShadowUsbDeviceConnection() {
        /**
         * The superclass does the claim and its result is returned unchanged; the connection is
         * then appended, so claimed lists connections in claim order.
         */
        @Implementation
        override fun claimInterface(intf: UsbInterface, force: Boolean) =
            super.claimInterface(intf, force).also { claimed += this }

        /**
         * Static and so shared by every test; storedGroup clears it before each one, so single()
         * in a test only sees that test's claims.
         */
        companion object { val claimed = CopyOnWriteArrayList<ClaimedConnection>() }
    }

    /** Robolectric's devices share one socket; here each device has its own, as each peer does. */
    @Implements(BluetoothDevice::class)
    class SocketPerDevice : ShadowBluetoothDevice() {
        /**
         * Robolectric injects the BluetoothDevice this shadow belongs to, which gives the address
         * used as the socket key.
         */
        @RealObject
        private lateinit var device: BluetoothDevice

        /**
         * getOrPut makes repeated calls for one address return the same socket, so if the app asks
         * for a socket to a wired address it gets the one the test has already connected to a
         * peer.
         */
        @Implementation
        override fun createRfcommSocketToServiceRecord(uuid: UUID): BluetoothSocket =
            sockets.getOrPut(device.address) { Shadow.newInstanceOf(BluetoothSocket::class.java) }

        /**
         * Cleared in the Bluetooth test's finally block so sockets do not carry over into later
         * tests.
         */
        companion object { val sockets = ConcurrentHashMap<String, BluetoothSocket>() }
    }

    @get:Rule
    val rule = createEmptyComposeRule()

    private val context: Context = ApplicationProvider.getApplicationContext()
    private val prefs = PreferencesManager(context)
    /**
     * Assigned by each test (directly or through orderModeOn) and closed in reset, which throws if
     * a test never set it.
     */
    private lateinit var scenario: ActivityScenario<MainActivity>

    /** An order display on the USB bus: interface 0 with endpoints 0..2, as the service addresses them. */
    private val device: UsbDevice = run {
        val usbInterface = UsbInterface(0, 0, "order", 255, 0, 0)
        // In USB the high bit of an endpoint address marks the IN direction, so 0x01 at index 1 is
        // the only endpoint the host writes to.
        usbInterface.setEndpoints(arrayOf(UsbEndpoint(0x81, 2, 64, 0), UsbEndpoint(0x01, 2, 64, 0), UsbEndpoint(0x82, 2, 64, 0)))
        val configuration = UsbConfiguration(1, "order", 0, 0).apply { setInterfaces(arrayOf(usbInterface)) }
        // Android reports this path as deviceName, which the settings test clicks, and derives
        // deviceId from it, which is the value stored as the selection.
        UsbDevice.Builder("/dev/bus/usb/001/002", 0x1234, 0x5678, 0, 0, 0, "maker", "order display", "1.0",
            arrayOf(configuration), "1", false, false, false, false, false).build(android.hardware.usb.IUsbSerialReader.Default())
    }

    @Before
    fun storedGroup() = runBlocking {
        storeLocalGroup(context)
        val db = GlobalStore.db.value!!
        db.goodDao().create(Good(groupId = 1, name = "徽章", price = 15.0, stock = 10, uuid = "g-1"))
        db.goodDao().create(Good(groupId = 1, name = "画册", price = 60.0, stock = 5, uuid = "g-2"))
        // Registered with permission granted; the settings test registers the device again without
        // permission.
        shadowOf(context.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(device, true)
        ClaimedConnection.claimed.clear()
    }

    @After
    fun reset() {
        scenario.close()
        resetApp(context)
    }

    /**
     * A solid blue 120×120 PNG holds no code; it is only used to check that the image is copied
     * and shown.
     */
    private fun png(): ByteArray {
        val bitmap = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888).apply { eraseColor(android.graphics.Color.BLUE) }
        return ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
    }

    /** Order mode as its settings page leaves it: a password, a payment QR and the USB device chosen. */
    private fun orderModeOn() = runBlocking {
        // The file is named .jpg but holds PNG bytes; only its file Uri is stored.
        val qr = File(context.filesDir, "qr_code_1.jpg").apply { writeBytes(png()) }
        prefs.editString(PreferencesKeys.OrderModePassword.value, "1234")
        prefs.editString(PreferencesKeys.OrderModeQrCodeUri.value, Uri.fromFile(qr).toString())
        // The value written is the device id as a string, the same value the settings test expects
        // after the device is chosen.
        prefs.editString("selected_usb_devices", device.deviceId.toString())
        prefs.editBoolean(PreferencesKeys.OrderModeEnabled.value, true)
        scenario = ActivityScenario.launch(MainActivity::class.java)
        // "总价:" appears on the order page, so this returns once order mode has opened.
        rule.waitForText("总价:")
    }

    @Test
    fun theSettingsPageWantsAPasswordBeforeOrderModeWhichThenOpensOnEachStart() {
        // Not yet allowed: choosing the device asks for the permission.
        shadowOf(context.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(device, false)
        scenario = ActivityScenario.launch(MainActivity::class.java)
        rule.openTab("设置")
        rule.onNodeWithText("点单模式").performScrollTo().performClick()
        rule.waitForText("点单模式设置")
        rule.onNodeWithText("开启点单模式").performClick()
        rule.waitForText("请先设置退出密码并确认")
        // Enabling is refused while no password is saved, and the stored flag stays false.
        assertFalse(runBlocking { prefs.getBoolean(PreferencesKeys.OrderModeEnabled.value) })

        rule.onNodeWithText("退出密码").performTextInput("1234")
        rule.onNodeWithText("确认密码").performTextInput("4321")
        rule.onNodeWithText("保存密码").performClick()
        // A confirmation that differs from the password is rejected with a mismatch message and
        // nothing is saved.
        rule.waitForText("两次输入的密码不一致")
        rule.onNodeWithText("确认密码").performTextReplacement("1234")
        rule.onNodeWithText("保存密码").performClick()
        // The preference is written asynchronously, so it is polled until the matching password
        // lands.
        idleUntil { runBlocking { prefs.getString(PreferencesKeys.OrderModePassword.value) } == "1234" }

        rule.onNodeWithText(device.deviceName).performScrollTo().performClick()
        idleUntil { runBlocking { prefs.getString("selected_usb_devices") } == device.deviceId.toString() }

        val image = Uri.parse("content://media/external/images/media/9")
        val bytes = png()
        // Any open of this content Uri now returns these bytes, standing in for the gallery image.
        shadowOf(context.contentResolver).registerInputStream(image, ByteArrayInputStream(bytes))
        rule.onNodeWithText("上传收款二维码").performScrollTo().performClick()
        scenario.onActivity { activity ->
            val picker = shadowOf(activity).peekNextStartedActivityForResult()
            assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
            shadowOf(activity).receiveResult(picker.intent, RESULT_OK, Intent().setData(image))
        }
        idleUntil { runBlocking { prefs.getString(PreferencesKeys.OrderModeQrCodeUri.value) } != null }
        // The stored Uri is a file whose bytes equal the picked image, so the app keeps its own
        // copy and not the content Uri.
        val stored = Uri.parse(runBlocking { prefs.getString(PreferencesKeys.OrderModeQrCodeUri.value) })
        assertArrayEquals(bytes, File(stored.path!!).readBytes())
        // Waits up to 10 s for the QR image to be composed before the screenshot is taken.
        rule.waitUntil(10_000) { rule.onAllNodesWithContentDescription("收款二维码").fetchSemanticsNodes().isNotEmpty() }
        scenario.onActivity { screenshot(it, "order-mode-settings") }

        rule.onNodeWithText("开启点单模式").performScrollTo().performClick()
        rule.waitForText("总价:")
        scenario.close()
        // Relaunching goes straight back to the order page, which shows the enabled flag
        // persisted.
        scenario = ActivityScenario.launch(MainActivity::class.java)
        rule.waitForText("总价:")
        rule.onNodeWithText("下单").assertExists()
    }

    @Test
    @Config(qualifiers = "w1024dp-h768dp-mdpi")
    fun aCustomersOrderIsSavedShownWithThePaymentQrAndSentToTheUsbDevice() {
        // Receipts are printed as orders are made, but Bluetooth may not be used: only the print is left out.
        runBlocking { prefs.editString(PreferencesKeys.PrintWhenCreatingTicket.value, "true") }
        orderModeOn()
        rule.waitForText("画册")
        // Two badges and one album: 2 × 15 + 60 = 90, the total checked on screen, in the ticket
        // and in the USB data.
        repeat(2) { rule.onNodeWithText("徽章").performClick() }
        rule.onNodeWithText("画册").performClick()
        rule.waitForText("90.00")
        scenario.onActivity { screenshot(it, "order-mode-main") }
        rule.onNodeWithText("下单").performClick()

        rule.waitForText("下单成功")
        // single() also asserts that exactly one ticket was saved.
        val ticket = runBlocking { GlobalStore.db.value!!.ticketDao().findAllWithGoodsAndDiscounts() }.single()
        assertEquals(90.0, ticket.ticket.total, 0.0)
        assertEquals(setOf("徽章" to 2, "画册" to 1), ticket.ticketGoods.map { it.good.name to it.ticketGood.number }.toSet())
        // The dialog shows the ticket's database id as its order number.
        rule.onNodeWithText("单号: ${ticket.ticket.id}").assertExists()
        rule.onNodeWithText("应付: ¥90.00").assertExists()
        rule.onNodeWithText("请扫码付款").assertExists()
        screenshot(ShadowDialog.getLatestDialog().window!!.decorView, "order-success-dialog")

        // The device's shadow connection hands back what was written to it; the JSON ends where
        // the service's read of the reply (written into the same pipe by the shadow) begins.
        idleUntil { ClaimedConnection.claimed.isNotEmpty() }
        // Exactly one connection must have been claimed, since only one device is selected.
        val sent = ClaimedConnection.claimed.single().outgoingDataStream
        // Bytes are read until the first zero byte or the end of the stream (read returns -1),
        // whichever comes first.
        val json = generateSequence { sent.read().takeIf { it > 0 } }.map { it.toByte() }.toList().toByteArray()
        val order = Json.parseToJsonElement(json.toString(Charsets.UTF_8)).jsonObject
        assertEquals("ORDER_DATA", order["type"]!!.jsonPrimitive.content)
        assertEquals(90.0, order["tickets"]!!.jsonArray.single().jsonObject["total"]!!.jsonPrimitive.double, 0.0)
        // The two line numbers are sorted so the check does not depend on the order of
        // ticketGoods: 2 badges and 1 album.
        assertEquals(listOf(2, 1), order["ticketGoods"]!!.jsonArray.map { it.jsonObject["number"]!!.jsonPrimitive.int }.sortedDescending())
        // The status message reports a count of 1, matching the one selected device.
        rule.waitForText("USB传输成功: 成功传输到 1 个设备")
    }

    @Test
    @Config(qualifiers = "w1024dp-h768dp-mdpi", shadows = [SocketPerDevice::class])
    fun theOrderGoesToEachChosenBluetoothDevice() = runBlocking {
        // Both Bluetooth permissions are granted so connecting and scanning are not blocked by a
        // permission request.
        shadowOf(context as Application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        val adapter = context.getSystemService(BluetoothManager::class.java)!!.adapter
        // Two distinct addresses, so SocketPerDevice gives each its own socket; 66:77:88:99:AA:BB
        // below is the address the peers see as the caller.
        val addresses = listOf("00:11:22:33:44:55", "00:11:22:33:44:66")
        prefs.setSelectedBluetoothDevices(addresses)
        prefs.editString(PreferencesKeys.EnableBlueTooth.value, "true")
        prefs.editBoolean(PreferencesKeys.BluetoothDeviceEnabled.value, true)
        // Each chosen device is a second instance of the sync service with its own database.
        val peers = addresses.map { address ->
            val there = Room.databaseBuilder(context, AppDatabase::class.java, "there-$address").build()
            // Each peer database holds a good with the same uuid g-1 as the app's badge.
            there.goodDao().create(Good(groupId = 1, name = "徽章", price = 15.0, uuid = "g-1"))
            val peer = BluetoothSyncService(context) { there }
            // Starting the service sets up the serverSocket that the next line accepts a
            // connection on.
            peer.startSyncService()
            // Robolectric makes the server socket accept a connection from the given device and
            // returns the peer's side of that connection.
            val incoming = shadowOf(peer.serverSocket).deviceConnected(adapter.getRemoteDevice("66:77:88:99:AA:BB"))
            // Because of SocketPerDevice this is the socket the app will get for this address.
            val outgoing = adapter.getRemoteDevice(address).createRfcommSocketToServiceRecord(SYNC_SERVICE_UUID)
            carry(shadowOf(outgoing).outputStreamSink, shadowOf(incoming).inputStreamFeeder)
            // carry is called for each direction: the app's writes feed the peer's input, and the
            // peer's replies feed the app's input.
            carry(shadowOf(incoming).outputStreamSink, shadowOf(outgoing).inputStreamFeeder)
            peer to there
        }
        try {
            orderModeOn()
            rule.waitForText("徽章")
            rule.onNodeWithText("徽章").performClick()
            rule.onNodeWithText("下单").performClick()
            rule.waitForText("下单成功")
            val uuid = GlobalStore.db.value!!.ticketDao().findAllTickets().single().uuid
            // Each peer is polled on its own until its database holds a ticket.
            for ((_, there) in peers) idleUntil { runBlocking { there.ticketDao().findAllTickets() }.isNotEmpty() }
            // Each peer must hold exactly one ticket, and its uuid must be the app's, so the order
            // reached both devices.
            assertEquals(listOf(listOf(uuid), listOf(uuid)), peers.map { (_, there) -> there.ticketDao().findAllTickets().map { it.uuid } })
        } finally {
            SocketPerDevice.sockets.clear()
            // Every peer service is stopped and its database closed even if an assertion failed.
            peers.forEach { (peer, there) -> peer.stopSyncService(); there.close() }
        }
    }

    @Test
    @Config(qualifiers = "w1024dp-h768dp-mdpi")
    fun fiveTapsOnTheTitleAskForThePasswordToLeave() {
        orderModeOn()
        fun exitWith(password: String) {
            // Five taps on the title open the exit dialog; "漫研社" is the group name shown as the
            // title.
            repeat(5) { rule.onNodeWithText("漫研社").performClick() }
            rule.waitForText("请输入退出密码以确认退出点单模式：")
            rule.onNodeWithText("退出密码").performTextInput(password)
            // More than one node can carry this exact text, so only the first one with a click
            // action is pressed.
            rule.onAllNodes(hasText("退出点单模式").and(hasClickAction()))[0].performClick()
        }
        exitWith("0000")
        rule.waitForText("密码错误")
        // A wrong password leaves the app on the order page.
        rule.onNodeWithText("总价:").assertExists()
        exitWith("1234")
        idleUntil { !runBlocking { prefs.getBoolean(PreferencesKeys.OrderModeEnabled.value) } }
        // "标签多选" belongs to the normal sale screen, so order mode has closed.
        rule.waitForText("标签多选")
    }
}
