/*
 * Checks that the Statistics page's sync button sends the local group's ticket to another instance
 * of the sync service over Bluetooth. A second Room database, there, backs the peer
 * BluetoothSyncService, while the app under test uses the database storeLocalGroup opens. Two
 * carry threads pipe bytes both ways between the app's outgoing RFCOMM socket and the socket the
 * peer's server accepted. The peer must be listening and both pipes running before MainActivity
 * launches, and the click is followed by polling the peer's database.
 */
package com.example.comiexhibitionhelper

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothManager
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.room.Room
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.comiexhibitionhelper.data.model.GlobalStore
import com.example.comiexhibitionhelper.data.model.room.Good
import com.example.comiexhibitionhelper.data.model.room.Ticket
import com.example.comiexhibitionhelper.data.model.room.TicketGood
import com.example.comiexhibitionhelper.service.AppDatabase
import com.example.comiexhibitionhelper.service.BluetoothSyncService
import com.example.comiexhibitionhelper.service.PreferencesKeys
import com.example.comiexhibitionhelper.service.PreferencesManager
import com.example.comiexhibitionhelper.service.gatt.SYNC_SERVICE_UUID
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * J23 from the Statistics page's sync button: the group's tickets go over Bluetooth to a second
 * instance of the sync service; the test carries the bytes between the two shadow sockets.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class StatisticsSyncTest {
    /**
     * An empty rule starts no activity; it attaches to the MainActivity that ActivityScenario
     * launches below.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    private val context: Application = ApplicationProvider.getApplicationContext()
    private val adapter = context.getSystemService(BluetoothManager::class.java)!!.adapter
    /**
     * The peer's own database: whatever the peer receives lands here, and the assertions read only
     * from it.
     */
    private val there = Room.databaseBuilder(context, AppDatabase::class.java, "there").build()
    /**
     * The lambda hands the peer this database instead of the app's global one, so sender and
     * receiver keep separate data.
     */
    private val peer = BluetoothSyncService(context) { there }
    /**
     * One address serves as the bonded device and as the stored choice of sync target, so both
     * refer to the same peer.
     */
    private val address = "00:11:22:33:44:55"

    @After
    fun close() {
        // The peer is stopped before closing the database its lambda returns, then resetApp clears
        // settings and the app's database.
        peer.stopSyncService()
        there.close()
        resetApp(context)
    }

    @Test
    fun theSyncButtonSendsTheTicketsToTheChosenDevice() = runBlocking {
        // Granted up front so the app's Bluetooth calls under Robolectric are not refused.
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        val device = adapter.getRemoteDevice(address)
        shadowOf(device).setName("peer")
        // Bonded, with the name set above, so the app can find the device whose address is stored
        // next.
        shadowOf(adapter).setBondedDevices(setOf(device))
        storeLocalGroup(context)
        val prefs = PreferencesManager(context)
        prefs.setSelectedBluetoothDevices(listOf(address))
        prefs.editString(PreferencesKeys.EnableBlueTooth.value, "true")
        // storeLocalGroup has just opened the group's database and put it here, so the non-null
        // assertion holds.
        val db = GlobalStore.db.value!!
        val goodId = db.goodDao().create(Good(groupId = 1, name = "徽章", price = 15.0, stock = 9, uuid = "g-1")).toInt()
        // The total 30.0 is 2 × 15.0, matching the two badges linked below.
        val ticketId = db.ticketDao().createTicket(Ticket(groupId = 1, total = 30.0, createTime = "2026-12-17T10:00:00Z", uuid = "t-1")).toInt()
        db.ticketDao().connectTicketGoods(TicketGood(ticketId = ticketId, number = 2, goodId = goodId))
        // The last assertion reads the good's name through the peer's goods, so the peer already
        // holds a good with the same uuid, g-1.
        there.goodDao().create(Good(groupId = 1, name = "徽章", price = 15.0, uuid = "g-1"))

        // Started before serverSocket is read, so the shadow connection is handed to a listening
        // socket; the second address stands for the sender's end.
        peer.startSyncService()
        val incoming = shadowOf(peer.serverSocket).deviceConnected(adapter.getRemoteDevice("66:77:88:99:AA:BB"))
        val outgoing = device.createRfcommSocketToServiceRecord(SYNC_SERVICE_UUID)
        // Each carry thread copies one direction, so the peer's replies reach the app as well.
        carry(shadowOf(outgoing).outputStreamSink, shadowOf(incoming).inputStreamFeeder)
        carry(shadowOf(incoming).outputStreamSink, shadowOf(outgoing).inputStreamFeeder)

        ActivityScenario.launch(MainActivity::class.java).use {
            rule.openTab("对账")
            // Waits until the badge shows, so the page has loaded before its buttons are measured.
            rule.waitUntil(10_000) { rule.onAllNodesWithText("徽章", substring = true).fetchSemanticsNodes().isNotEmpty() }
            // The sync button is the right-most button of the top bar.
            val buttons = rule.onAllNodes(hasClickAction()).fetchSemanticsNodes()
            // Keeps clickable nodes near the top (bottom under 200 px, about 67 dp at xxhdpi's
            // density of 3) and wider than 50 px, then takes the one furthest right.
            val sync = buttons.indices.filter { buttons[it].boundsInRoot.let { b -> b.bottom < 200f && b.width > 50f } }
                .maxBy { buttons[it].boundsInRoot.left }
            // Queried again in the same order, so the index picked above names the same node.
            rule.onAllNodes(hasClickAction())[sync].performClick()
            // Runs the main looper until the peer has any ticket, for up to 10 s.
            idleUntil { runBlocking { there.ticketDao().findAllTickets() }.isNotEmpty() }
        }

        val tickets = there.ticketDao().findAllWithGoodsAndDiscounts()
        assertEquals(listOf("t-1"), tickets.map { it.ticket.uuid })
        assertEquals(listOf("徽章" to 2), tickets.single().ticketGoods.map { it.good.name to it.ticketGood.number })
    }
}
