/*
 * Seeds the app's database with one good, starts a WiFiSyncVM server on a free loopback port that
 * writes into a second Room database, then drives MainActivity's Goods tab and sync menu to send
 * the good there. The sending view model is fetched from the activity so the test can connect it
 * to the peer's address and wait on its discovered devices and sync status. The assertion reads
 * the peer's database only after the activity is closed and the peer stopped.
 */
package com.example.comiexhibitionhelper

import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.room.Room
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.comiexhibitionhelper.data.model.GlobalStore
import com.example.comiexhibitionhelper.data.model.WiFiSyncVM
import com.example.comiexhibitionhelper.data.model.room.Good
import com.example.comiexhibitionhelper.service.AppDatabase
import com.example.comiexhibitionhelper.service.SyncDevice
import com.example.comiexhibitionhelper.service.SyncStatus
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * J15 from the Goods page's sync menu: its goods go over Wi-Fi to a second instance of the sync
 * on loopback. 320dp wide: a text field in a dialog on a wider screen never idles under
 * Robolectric (its issue 8460).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h800dp-xxhdpi")
class GoodsSyncTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * The receiving instance's own database, kept apart from the app's; it is closed in close()
     * before the app is reset.
     */
    private val there = Room.databaseBuilder(context, AppDatabase::class.java, "there").build()

    @After
    fun close() {
        there.close()
        resetApp(context)
    }

    @Test
    fun goodsSentFromTheGoodsPageArriveInTheOtherInstance() {
        storeLocalGroup(context)
        // Name, price and stock are all distinct so the final assertion can tell each field
        // arrived.
        runBlocking { GlobalStore.db.value!!.goodDao().create(Good(groupId = 1, name = "徽章", price = 15.0, stock = 20, uuid = "g-1")) }
        // Port 0 makes the OS choose a free port; the socket is closed at once so the peer can
        // bind that port.
        val port = ServerSocket(0).use { it.localPort }
        // The peer's database supplier returns there, so whatever it receives is written to that
        // database.
        val peer = WiFiSyncVM({ there }, port)
        peer.startServer()

        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            rule.openTab("商品")
            rule.waitForText("徽章")
            rule.onNodeWithContentDescription("同步").performClick()
            rule.onNodeWithText("WiFi同步").performClick()
            lateinit var sender: WiFiSyncVM
            // ViewModelProvider on the same activity returns the instance the sync menu already
            // created, so this is the sender the UI drives.
            scenario.onActivity { sender = ViewModelProvider(it)[WiFiSyncVM::class.java] }
            sender.connectToDevice(SyncDevice("127.0.0.1", "127.0.0.1", port))
            idleUntil { sender.discoveredDevices.value.isNotEmpty() }
            rule.onNodeWithText("127.0.0.1:$port").performClick()
            rule.onNodeWithText("同步到设备").performClick()
            // Waiting for Completed before the scenario closes keeps the transfer from being cut
            // off mid-way.
            idleUntil { sender.syncStatus.value == SyncStatus.Completed }
        }
        peer.stopServer()

        // The !! fails the test if the peer never stored a good with uuid g-1.
        val received = runBlocking { there.goodDao().findGoodByUUID("g-1") }!!
        assertEquals(listOf("徽章", 15.0, 20), listOf(received.name, received.price, received.stock))
    }
}
