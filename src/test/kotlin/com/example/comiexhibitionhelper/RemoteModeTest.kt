package com.example.comiexhibitionhelper

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.drake.net.netJson
import com.example.comiexhibitionhelper.data.model.DiscountDto
import com.example.comiexhibitionhelper.data.model.DiscountVM
import com.example.comiexhibitionhelper.data.model.GlobalStore
import com.example.comiexhibitionhelper.data.model.GoodDto
import com.example.comiexhibitionhelper.data.model.GoodsModel
import com.example.comiexhibitionhelper.data.model.Statistics
import com.example.comiexhibitionhelper.data.model.Ticket
import com.example.comiexhibitionhelper.data.model.TicketsModel
import com.example.comiexhibitionhelper.service.DatabaseType
import com.example.comiexhibitionhelper.service.PreferencesManager
import com.example.comiexhibitionhelper.service.smartRequest
import com.example.comiexhibitionhelper.ui.pages.welcomeFormGroupNameRequest
import com.example.comiexhibitionhelper.ui.pages.welcomeFormSetGroupNameRequest
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.URL
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Remote mode against the server replacement (stubs/server), started on a free loopback port. */
@RunWith(RobolectricTestRunner::class)
class RemoteModeTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val data = File("target/remote-mode-test.json")
    private lateinit var server: Process

    @Before
    fun startServer() {
        data.delete()
        val port = ServerSocket(0, 0, InetAddress.getLoopbackAddress()).use { it.localPort }
        val java = File(System.getProperty("java.home"), "bin/java").path
        server = ProcessBuilder(java, "stubs/server/Server.java", "$port", data.path)
            .redirectErrorStream(true).redirectOutput(File("target/remote-mode-server.log")).start()
        val address = "http://127.0.0.1:$port"
        val end = System.currentTimeMillis() + 60_000
        while (runCatching { URL("$address/version").readText() }.isFailure) {
            check(server.isAlive && System.currentTimeMillis() < end) { "the server did not start" }
            Thread.sleep(100)
        }
        GlobalStore.clear()
        GlobalStore.databaseType.value = DatabaseType.Remote.value
        GlobalStore.remoteDatabaseAddress.value = address
    }

    @After
    fun stopServer() {
        server.destroy()
        server.waitFor()
        resetApp(context)
    }

    @Test
    fun goodsTicketsAndDiscountsGoToTheServerAndComeBack() {
        val loading = mutableStateOf(false)
        val findGroup = { name: String, _: Context?, done: (String) -> Unit ->
            smartRequest(welcomeFormGroupNameRequest(done, loading, name), {})
        }
        smartRequest(welcomeFormSetGroupNameRequest(findGroup, "漫研社", PreferencesManager(context), mutableStateOf(""), {}, loading), {})
        idleUntil { GlobalStore.groupId.value > 0 }

        val goods = GoodsModel()
        goods.addGood(GoodDto("徽章", 15.0, 20, tags = listOf("吧唧")))
        idleUntil { goods.goodList.value.isNotEmpty() }
        val good = goods.goodList.value.single()
        assertEquals(listOf("吧唧"), good.tags!!.map { it.name })

        val discounts = DiscountVM()
        discounts.addDiscount(DiscountDto("满30送1", type = 1, conditionPrice = 30.0, goodId = good.id, goodNum = 1))
        idleUntil { discounts.discountList.value.isNotEmpty() }
        assertEquals("徽章", discounts.discountList.value.single().good!!.name)

        val tickets = TicketsModel()
        tickets.setDiscountVM(discounts)
        tickets.addTicketGood(good)
        tickets.addTicketGood(good)
        var saved: Ticket? = null
        tickets.saveTicket { _, ticket -> saved = ticket }
        idleUntil { saved != null }

        val statistics = Statistics()
        idleUntil { statistics.ticketList.value.isNotEmpty() }
        val ticket = statistics.ticketList.value.single()
        assertEquals(saved!!.id, ticket.id)
        assertEquals(30.0, ticket.total, 0.0)
        assertEquals(listOf(2 to "徽章"), ticket.ticketGoods.map { it.number to it.good.name })
        assertEquals(listOf(1 to "满赠商品"), ticket.discountTicketGoods!!.map { it.number to it.remark })

        goods.getGoodList()
        idleUntil { goods.goodList.value.single().ticketGoods!!.isNotEmpty() }
        assertEquals(listOf(2, 1), goods.goodList.value.single().ticketGoods!!.map { it.number })

        val stored = netJson.parseToJsonElement(data.readText()).jsonObject
        assertEquals(listOf(1, 1, 1, 1, 1), listOf("groups", "goods", "discounts", "tickets", "ticketGoods").map { stored[it]!!.jsonArray.size })
    }
}
