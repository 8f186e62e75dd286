/*
 * Checks the Bluetooth sync end to end inside one Robolectric process: the app side writes through
 * BluetoothSyncVM with GlobalStore's database as its store, and a second BluetoothSyncService
 * instance receives into its own database. connectPeer starts the receiving service, makes its
 * shadow server socket accept one remote device, and joins the two sockets' streams in both
 * directions. Each test seeds both databases, connects, calls a sync method on the view model,
 * waits on the completion counter or the view model's state, and then reads the receiving
 * database. setUp has to fill GlobalStore before it initialises the view model's service. tearDown
 * clears GlobalStore and closes everything.
 */
package com.example.comiexhibitionhelper

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.example.comiexhibitionhelper.data.model.BluetoothSyncVM
import com.example.comiexhibitionhelper.data.model.GlobalStore
import com.example.comiexhibitionhelper.data.model.Good
import com.example.comiexhibitionhelper.data.model.Ticket
import com.example.comiexhibitionhelper.data.model.TicketGood
import com.example.comiexhibitionhelper.data.model.room.Discount
import com.example.comiexhibitionhelper.service.AppDatabase
import com.example.comiexhibitionhelper.service.BluetoothSyncDevice
import com.example.comiexhibitionhelper.service.BluetoothSyncService
import com.example.comiexhibitionhelper.service.SyncStatus
import com.example.comiexhibitionhelper.service.gatt.SYNC_SERVICE_UUID
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

import com.example.comiexhibitionhelper.data.model.room.Good as RoomGood
import com.example.comiexhibitionhelper.data.model.room.Ticket as RoomTicket

/**
 * The app's sync (BluetoothSyncVM and the shared service, on GlobalStore's database) sends to a
 * second instance of the service with its own database; the test carries the bytes between them.
 */
@RunWith(RobolectricTestRunner::class)
class BluetoothSyncTest {
    private val context: Application = ApplicationProvider.getApplicationContext()
    private val adapter = context.getSystemService(BluetoothManager::class.java)!!.adapter
    private val here = Room.databaseBuilder(context, AppDatabase::class.java, "here").build()
    private val there = Room.databaseBuilder(context, AppDatabase::class.java, "there").build()
    /**
     * The receiving instance gets a provider that returns `there`, so whatever it receives is
     * written to that database and never to GlobalStore.db.
     */
    private val peer = BluetoothSyncService(context) { there }
    private val vm = BluetoothSyncVM()
    private val device = BluetoothSyncDevice("peer", "00:11:22:33:44:55")
    /**
     * Counts the view model's sync-completed callbacks. Tests wait until it reaches the expected
     * count before they read `there`, and the cancel test expects it to stay 0.
     */
    private var completed = 0

    @Before
    fun start() {
        // Robolectric's shadow application grants these runtime permissions before the view model
        // sets up its service.
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        // GlobalStore is set before the service is initialised. All seeded rows use group 1 to
        // match it.
        GlobalStore.groupId.value = 1
        GlobalStore.db.value = here
        vm.initBluetoothSyncService(context)
        vm.setOnSyncCompleted { completed++ }
    }

    @After
    fun close() {
        // GlobalStore is process-wide, so clearing it stops the next test from inheriting `here`.
        // The peer is stopped before both databases are closed.
        GlobalStore.clear()
        peer.stopSyncService()
        here.close()
        there.close()
    }

    /** Starts the peer and joins its next accepted socket to the socket the app will open. */
    private fun connectPeer(): BluetoothSocket {
        // The server socket has to exist before it is shadowed, so startSyncService runs first.
        peer.startSyncService()
        // A remote device is queued on the peer's shadow server socket, so the peer's accept
        // returns `incoming`.
        val incoming = shadowOf(peer.serverSocket).deviceConnected(adapter.getRemoteDevice("66:77:88:99:AA:BB"))
        val outgoing = adapter.getRemoteDevice(device.address).createRfcommSocketToServiceRecord(SYNC_SERVICE_UUID)
        // carry is given each socket's output sink together with the other socket's input feeder.
        // That way bytes the app writes reach the peer, and the peer's replies come back.
        carry(shadowOf(outgoing).outputStreamSink, shadowOf(incoming).inputStreamFeeder)
        carry(shadowOf(incoming).outputStreamSink, shadowOf(outgoing).inputStreamFeeder)
        // The app-side socket is returned so a test can change its connect behaviour, as the
        // cancel test does with blockConnect.
        return outgoing
    }

    @Test
    fun goodsAndTheirDiscountsSentFromOneInstanceArriveInTheOther() = runBlocking {
        val goodId = here.goodDao().create(RoomGood(groupId = 1, name = "徽章", price = 15.0, stock = 20, uuid = "g-1")).toInt()
        here.discountDao().create(Discount(name = "买二送一", type = 1, groupId = 1, conditionPrice = 30.0, goodId = goodId, goodNum = 1, uuid = "d-1"))
        // Another good takes a row in the peer's table first, so the synced good need not land
        // under the sender's id there. The final assertion therefore only passes if the discount's
        // goodId is resolved to the peer's own row.
        there.goodDao().create(RoomGood(groupId = 1, name = "立牌", price = 40.0))
        connectPeer()

        vm.syncGoodsToDevice(device, listOf(Good(goodId, groupId = 1, name = "徽章", price = 15.0, stock = 20, uuid = "g-1")))
        // Suspends the test until the first sync has finished, because the transfer runs off the
        // test thread.
        idleUntil { completed == 1 }

        val good = there.goodDao().findGoodByUUID("g-1")!!
        assertEquals(listOf("徽章", 20), listOf(good.name, good.stock))
        assertEquals(good.id, there.discountDao().findByUUID("d-1")!!.goodId)
    }

    @Test
    fun ticketsSyncedArriveOnceWithTheirGoods() = runBlocking {
        val goodId = here.goodDao().create(RoomGood(groupId = 1, name = "徽章", price = 15.0, uuid = "g-1")).toInt()
        there.goodDao().create(RoomGood(groupId = 1, name = "立牌", price = 40.0))
        // The peer already holds a good with the same uuid "g-1" but under a different id. The
        // expected line therefore points to peerGoodId and not to the sender's goodId.
        val peerGoodId = there.goodDao().create(RoomGood(groupId = 1, name = "徽章", price = 15.0, uuid = "g-1")).toInt()
        val line = TicketGood(id = 3, ticketId = 7, number = 2, good = Good(goodId, groupId = 1, name = "徽章", price = 15.0), goodId = goodId)
        val ticket = Ticket(id = 7, groupId = 1, total = 30.0, ticketGoods = listOf(line), createTime = "2026-12-17T10:00:00Z", uuid = "t-1")
        connectPeer()

        // The same ticket is sent twice. On pass 0 the test waits for completed == 1, on pass 1
        // for 2. The single "t-1" afterwards shows the second send did not add a duplicate.
        repeat(2) {
            vm.syncTicketsToDevice(device, listOf(ticket), ticket.ticketGoods)
            idleUntil { completed == it + 1 }
        }

        val tickets = there.ticketDao().findAllWithGoodsAndDiscounts()
        assertEquals(listOf("t-1"), tickets.map { it.ticket.uuid })
        assertEquals(listOf(peerGoodId to 2), tickets.single().ticketGoods.map { it.good.id to it.ticketGood.number })
        // GlobalStore is shared by both service instances in this process, so the badge flag can
        // be read here.
        assertEquals(true, GlobalStore.ticketSyncBadge.value)
    }

    @Test
    fun ticketLinesWhoseTicketOrGoodHasNoUuidAreNotTiedToOtherLocalRows() = runBlocking {
        val loose = here.goodDao().create(RoomGood(groupId = 1, name = "画册", price = 60.0)).toInt()
        val goodId = here.goodDao().create(RoomGood(groupId = 1, name = "徽章", price = 15.0, uuid = "g-1")).toInt()
        there.goodDao().create(RoomGood(groupId = 1, name = "立牌", price = 40.0))
        there.goodDao().create(RoomGood(groupId = 1, name = "徽章", price = 15.0, uuid = "g-1"))
        there.ticketDao().createTicket(RoomTicket(groupId = 1, total = 40.0, createTime = "2026-12-16T10:00:00Z", uuid = "t-0"))
        // Builds a ticket line that carries only the ticket and good ids to match by. Its name and
        // price are placeholders.
        fun line(ticketId: Int, goodId: Int) = TicketGood(ticketId = ticketId, number = 1, good = Good(goodId, groupId = 1, name = "", price = 0.0), goodId = goodId)
        // The first ticket's id is the peer's own ticket's; the second's line names a good without a uuid.
        val tickets = listOf(
            Ticket(id = 1, groupId = 1, total = 15.0, ticketGoods = listOf(line(1, goodId)), createTime = "2026-12-17T10:00:00Z"),
            Ticket(id = 2, groupId = 1, total = 60.0, ticketGoods = listOf(line(2, loose)), createTime = "2026-12-17T11:00:00Z", uuid = "t-2"),
        )
        connectPeer()

        vm.syncTicketsToDevice(device, tickets, tickets.flatMap { it.ticketGoods })
        idleUntil { completed == 1 }

        // Expects 3 tickets on the peer: its own "t-0" plus both incoming tickets. The empty line
        // list shows neither line was attached to a row matched only by id.
        assertEquals(3, there.ticketDao().findAllTickets().size)
        assertEquals(listOf<Any>(), there.ticketDao().findAllTicketGoods())
    }

    @Test
    fun cancelDuringASyncStopsIt() {
        // Blocking the app socket's connect keeps the sync in progress, so there is a window in
        // which it can be cancelled.
        shadowOf(connectPeer()).blockConnect()
        // The dialog is shown first so the test can check that cancelling hides it.
        vm.showSyncDialog()
        vm.syncGoodsToDevice(device, listOf(Good(1, groupId = 1, name = "徽章", price = 15.0, uuid = "g-1")))
        // Cancel is only attempted once the view model reports the running sync as cancellable.
        idleUntil { vm.isSyncCancellable.value }

        vm.cancelSync()
        idleUntil { vm.syncMessage.value == "已取消同步" && !vm.isSyncCancellable.value }

        // A cancelled sync has to end with status Cancelled and the dialog hidden, without firing
        // the completion callback.
        assertEquals(listOf(SyncStatus.Cancelled, false, 0), listOf(vm.syncStatus.value, vm.showSyncDialog.value, completed))
        // The body is not a coroutine, so only this DAO call needs runBlocking. It shows nothing
        // reached the peer.
        assertEquals(null, runBlocking { there.goodDao().findGoodByUUID("g-1") })
    }
}
