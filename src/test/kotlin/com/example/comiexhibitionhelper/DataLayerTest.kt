/*
 * Tests the local data layer against Robolectric's SQLite. connectLocalDatabase opens a named file
 * and publishes the Room database through GlobalStore.db, and the DAOs, the Statistics and
 * DiscountVM view models, and discount calculation all read from there. setUp clears GlobalStore
 * and selects the local type with group 1 before anything connects, and tearDown closes the
 * database it left. One test builds a version 15 schema by hand to run the migrations. Another
 * checks that smartRequest runs the block that matches GlobalStore.databaseType.
 */
package com.example.comiexhibitionhelper

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.test.core.app.ApplicationProvider
import com.example.comiexhibitionhelper.data.model.Discount
import com.example.comiexhibitionhelper.data.model.DiscountDto
import com.example.comiexhibitionhelper.data.model.DiscountVM
import com.example.comiexhibitionhelper.data.model.GlobalStore
import com.example.comiexhibitionhelper.data.model.Good
import com.example.comiexhibitionhelper.data.model.Statistics
import com.example.comiexhibitionhelper.data.model.TicketGood
import com.example.comiexhibitionhelper.data.model.room.Ticket
import com.example.comiexhibitionhelper.service.DatabaseType
import com.example.comiexhibitionhelper.service.connectLocalDatabase
import com.example.comiexhibitionhelper.service.smartRequest
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import com.example.comiexhibitionhelper.data.model.room.TicketGood as RoomTicketGood

@RunWith(RobolectricTestRunner::class)
class DataLayerTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun local() {
        // Clearing first matters because GlobalStore outlives a single test and may still hold
        // another test's values.
        GlobalStore.clear()
        GlobalStore.databaseType.value = DatabaseType.Local.value
        GlobalStore.groupId.value = 1
    }

    @After
    fun close() {
        // The database is closed before clear drops GlobalStore's reference to it.
        GlobalStore.db.value?.close()
        GlobalStore.clear()
    }

    @Test
    fun localDatabaseStoresGoodsTicketsAndDiscounts() = runBlocking {
        connectLocalDatabase(context, "stall")
        val db = GlobalStore.db.value!!
        // A raw insert bypasses the DAO, so the column names must match the Room schema of the
        // Good table.
        db.openHelper.writableDatabase.execSQL(
            "INSERT INTO Good (groupId, name, price, stock, uuid) VALUES (?, ?, ?, ?, ?)",
            arrayOf(1, "徽章", 15.0, 20, "good-1"),
        )
        val good = db.goodDao().findGoodByUUID("good-1")!!
        assertEquals("徽章", good.name)
        assertNull(db.goodDao().findGoodByUUID("none"))

        val ticketId = db.ticketDao().createTicket(
            Ticket(groupId = 1, total = 30.0, createTime = "2026-12-17T10:00:00Z", uuid = "t-1"),
        ).toInt()
        // The line refers to the ticket by the rowid that createTicket returned.
        db.ticketDao().connectTicketGoods(RoomTicketGood(ticketId = ticketId, number = 2, goodId = good.id!!))

        // Statistics loads its ticket list asynchronously, so the test waits until the list has
        // filled. The ticket's line is joined to its Good, so the name comes back as "徽章".
        val statistics = Statistics()
        idleUntil { statistics.ticketList.value.isNotEmpty() }
        val ticket = statistics.ticketList.value.single()
        assertEquals(30.0, ticket.total, 0.0)
        assertEquals(listOf(2 to "徽章"), ticket.ticketGoods.map { it.number to it.good.name })

        val discounts = DiscountVM()
        var added: Discount? = null
        // The DTO has no uuid. The callback returns the stored Discount, and the !! below requires
        // it to carry one so the row can be looked up by it.
        discounts.addDiscount(DiscountDto(name = "满100减10", type = 2, conditionPrice = 100.0, reductionPrice = 10.0)) { added = it }
        idleUntil { added != null && discounts.discountList.value.isNotEmpty() }
        val stored = db.discountDao().findByUUID(added!!.uuid!!)!!
        assertEquals(listOf("满100减10"), discounts.discountList.value.map { it.name })
        assertEquals(10.0, stored.reductionPrice!!, 0.0)
    }

    @Test
    fun migrationsBringAVersion15DatabaseTo17() = runBlocking {
        val file = context.getDatabasePath("old")
        file.parentFile!!.mkdirs()
        // Recreates the version 15 tables. Discount has neither a uuid nor a repeatCalculation
        // column, and its two rows are left without either.
        SQLiteDatabase.openOrCreateDatabase(file, null).use { old ->
            old.execSQL("CREATE TABLE Good (id INTEGER PRIMARY KEY AUTOINCREMENT, groupId INTEGER NOT NULL, name TEXT NOT NULL, price REAL NOT NULL, remark TEXT, stock INTEGER NOT NULL, img TEXT, setIds TEXT, uuid TEXT)")
            old.execSQL("CREATE TABLE Ticket (id INTEGER PRIMARY KEY AUTOINCREMENT, groupId INTEGER, total REAL NOT NULL, createTime TEXT NOT NULL, remark TEXT, customId TEXT, uuid TEXT, reductionPrice REAL)")
            old.execSQL("CREATE TABLE TicketGood (id INTEGER PRIMARY KEY AUTOINCREMENT, ticketId INTEGER, number INTEGER NOT NULL, goodId INTEGER NOT NULL, remark TEXT)")
            old.execSQL("CREATE TABLE DiscountTicketGood (id INTEGER PRIMARY KEY AUTOINCREMENT, ticketId INTEGER, number INTEGER NOT NULL, goodId INTEGER NOT NULL, discountId INTEGER, remark TEXT)")
            old.execSQL("CREATE TABLE Discount (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, type INTEGER NOT NULL, groupId INTEGER NOT NULL, conditionPrice REAL NOT NULL, goodId INTEGER, goodNum INTEGER, reductionPrice REAL, isActive INTEGER NOT NULL, remark TEXT)")
            old.execSQL("INSERT INTO Discount (name, type, groupId, conditionPrice, reductionPrice, isActive) VALUES ('a', 2, 1, 50, 5, 1), ('b', 2, 1, 80, 8, 1)")
            // Setting the user version to 15 makes Room start its migrations from that version
            // when connectLocalDatabase opens the file.
            old.version = 15
        }
        connectLocalDatabase(context, "old")
        val discounts = GlobalStore.db.value!!.discountDao().findAllByGroupId(1)
        assertEquals(listOf("a", "b"), discounts.map { it.name })
        // After migrating, every old discount must hold a non-empty uuid and repeatCalculation
        // false. The distinct-set check shows the two rows did not get the same uuid.
        assertTrue(discounts.all { !it.uuid.isNullOrEmpty() && !it.repeatCalculation })
        assertEquals(2, discounts.map { it.uuid }.toSet().size)
    }

    /**
     * Builds a model Discount. Type 1 is a gift of one `gift` item, and type 2 is a reduction of
     * 10.0.
     */
    private fun discount(id: Int, type: Int, condition: Double, repeat: Boolean = false, active: Boolean = true) = Discount(
        id = id, name = "d$id", type = type, groupId = 1, conditionPrice = condition,
        good = if (type == 1) gift else null, goodId = if (type == 1) gift.id else null, goodNum = if (type == 1) 1 else null,
        reductionPrice = if (type == 2) 10.0 else null, isActive = active, repeatCalculation = repeat,
    )

    /**
     * The gift's id 9 matches the Good row inserted by hand in the calculation test, so the gift
     * discount resolves to a stored good.
     */
    private val gift = Good(id = 9, groupId = 1, name = "贴纸", price = 2.0)

    @Test
    fun calculateDiscountsGivesGiftsAndReductions() = runBlocking {
        connectLocalDatabase(context, "calc")
        val dao = GlobalStore.db.value!!.discountDao()
        // The three discounts are a repeating gift at 100, a one-time reduction of 10 at 100, and
        // an inactive reduction at 50.
        listOf(discount(1, 1, 100.0, repeat = true), discount(2, 2, 100.0), discount(3, 2, 50.0, active = false))
            .forEach { d ->
                dao.create(com.example.comiexhibitionhelper.data.model.room.Discount(
                    name = d.name, type = d.type, groupId = 1, conditionPrice = d.conditionPrice, goodId = d.goodId,
                    goodNum = d.goodNum, reductionPrice = d.reductionPrice, isActive = d.isActive, repeatCalculation = d.repeatCalculation))
            }
        GlobalStore.db.value!!.openHelper.writableDatabase.execSQL(
            "INSERT INTO Good (id, groupId, name, price, stock) VALUES (9, 1, '贴纸', 2.0, 50)")
        val vm = DiscountVM()
        // The view model loads its discounts asynchronously, so the test waits until all 3 are in
        // its list.
        idleUntil { vm.discountList.value.size == 3 }
        val item = Good(id = 1, groupId = 1, name = "画册", price = 125.0)

        // Two items at 125.0 make 250.0. The repeating gift applies floor(250 / 100) = 2 times,
        // which gives 2 × "贴纸" and "(共2次)". The reduction applies once for 10.0. d3 is skipped
        // because it is inactive, even though 250 ≥ 50.
        val result = vm.calculateDiscounts(listOf(TicketGood(number = 2, good = item, goodId = 1)))
        assertEquals(listOf(2 to "贴纸"), result.discountTicketGoods.map { it.number to it.good.name })
        assertEquals("满赠商品 (共2次)", result.discountTicketGoods.single().remark)
        assertEquals(10.0, result.reductionPrice!!, 0.0)
        assertEquals(listOf("d1", "d2"), result.appliedDiscounts.map { it.name })

        // One item at 60.0 is below 100, so neither d1 nor d2 applies. Only inactive d3 would meet
        // its 50 threshold, so the result has no gift lines and no reduction.
        val small = vm.calculateDiscounts(listOf(TicketGood(number = 1, good = item.copy(price = 60.0), goodId = 1)))
        assertTrue(small.discountTicketGoods.isEmpty())
        assertNull(small.reductionPrice)
    }

    @Test
    fun smartRequestRunsTheBlockOfTheDatabaseType() {
        val ran = mutableListOf<String>()
        // With the local type set in setUp, this call runs only the local block. The call after
        // switching to remote runs only the remote block.
        smartRequest({ ran += "remote" }, { ran += "local" })
        GlobalStore.databaseType.value = DatabaseType.Remote.value
        smartRequest({ ran += "remote" }, { ran += "local" })
        // The blocks may run asynchronously, so the test waits for both before it checks their
        // order.
        idleUntil { ran.size == 2 }
        assertEquals(listOf("local", "remote"), ran)
    }
}
