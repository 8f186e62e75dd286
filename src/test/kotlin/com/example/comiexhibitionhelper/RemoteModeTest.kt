/*
 * Each test runs stubs/server/Server.java in a child JVM on a free loopback port. It waits until
 * the server's /version answers and then points GlobalStore at that server in remote mode. The
 * server keeps its data in target/remote-mode-test.json, which the first test reads back to count
 * stored rows. setUpGroup fills the Welcome form with the server's address and waits for the sale
 * screen. Two tests stop the server part-way to check how the app behaves with nothing listening.
 * stopServer ends the process and resets the app after each test.
 */
package com.example.comiexhibitionhelper

import android.content.Context
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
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
import com.example.comiexhibitionhelper.service.PreferencesKeys
import com.example.comiexhibitionhelper.service.PreferencesManager
import com.example.comiexhibitionhelper.service.pendingRequests
import java.io.File
import java.net.ConnectException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.URL
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

/** Remote mode against the server replacement (stubs/server), started on a free loopback port. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h891dp")
class RemoteModeTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Deleted before each start so the row counts only reflect the current test.
     */
    private val data = File("target/remote-mode-test.json")
    private lateinit var server: Process

    @Before
    fun startServer() {
        data.delete()
        // Binding port 0 on loopback and closing the socket again frees a port for the server to
        // take.
        val port = ServerSocket(0, 0, InetAddress.getLoopbackAddress()).use { it.localPort }
        // Uses the java binary of the JVM running the tests to start the server from its source
        // file.
        val java = File(System.getProperty("java.home"), "bin/java").path
        server = ProcessBuilder(java, "stubs/server/Server.java", "$port", data.path)
            .redirectErrorStream(true).redirectOutput(File("target/remote-mode-server.log")).start()
        val address = "http://127.0.0.1:$port"
        val end = System.currentTimeMillis() + 60_000
        // Polls every 100 ms for up to 60 s, failing early if the process has already exited.
        while (runCatching { URL("$address/version").readText() }.isFailure) {
            check(server.isAlive && System.currentTimeMillis() < end) { "the server did not start" }
            Thread.sleep(100)
        }
        GlobalStore.clear()
        // clear() runs first, then remote mode and the address are set, so GlobalStore starts from
        // these two values.
        GlobalStore.databaseType.value = DatabaseType.Remote.value
        GlobalStore.remoteDatabaseAddress.value = address
    }

    @After
    fun stopServer() {
        server.destroy()
        // Waiting for the process to exit means the server is gone before the app is reset.
        server.waitFor()
        resetApp(context)
    }

    /** The Welcome page's set-up, with this machine's server in place of the form's default; ends on the sale screen. */
    private fun setUpGroup() {
        // The address is read before GlobalStore.clear() so it can be typed into the form
        // afterwards.
        val address = GlobalStore.remoteDatabaseAddress.value
        GlobalStore.clear()
        rule.waitForText("保存")
        rule.onAllNodesWithText("社团名")[0].performTextInput("漫研社")
        // Clicks the second radio button found, in composition order; the server address field is
        // then filled in.
        rule.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.RadioButton))[1].performClick()
        rule.onNodeWithText("服务器地址").performTextReplacement(address)
        rule.onNodeWithText("保存").performClick()
        // A positive group id shows the group was saved.
        idleUntil { GlobalStore.groupId.value > 0 }
        rule.waitForText("标签多选")
    }

    @Test
    fun goodsTicketsAndDiscountsGoToTheServerAndComeBack() {
        ActivityScenario.launch(MainActivity::class.java).use { setUpGroup() }

        val goods = GoodsModel()
        goods.addGood(GoodDto("徽章", 15.0, 20, tags = listOf("吧唧")))
        idleUntil { goods.goodList.value.isNotEmpty() }
        val good = goods.goodList.value.single()
        assertEquals(listOf("吧唧"), good.tags!!.map { it.name })

        val discounts = DiscountVM()
        // With 2 × 15 = 30 the ticket meets the 30.0 condition, which adds one gift of the same
        // good.
        discounts.addDiscount(DiscountDto("满30送1", type = 1, conditionPrice = 30.0, goodId = good.id, goodNum = 1))
        idleUntil { discounts.discountList.value.isNotEmpty() }
        assertEquals("徽章", discounts.discountList.value.single().good!!.name)

        val tickets = TicketsModel()
        tickets.setDiscountVM(discounts)
        tickets.addTicketGood(good)
        // Two badges give the 30.0 total asserted below.
        tickets.addTicketGood(good)
        var saved: Ticket? = null
        tickets.saveTicket { _, ticket -> saved = ticket }
        idleUntil { saved != null }

        // A new Statistics loads its tickets from the server, so this checks what was stored
        // there, not what is in memory.
        val statistics = Statistics()
        idleUntil { statistics.ticketList.value.isNotEmpty() }
        val ticket = statistics.ticketList.value.single()
        assertEquals(saved!!.id, ticket.id)
        assertEquals(30.0, ticket.total, 0.0)
        assertEquals(listOf(2 to "徽章"), ticket.ticketGoods.map { it.number to it.good.name })
        // The discount shows up as one line with the "满赠商品" remark.
        assertEquals(listOf(1 to "满赠商品"), ticket.discountTicketGoods!!.map { it.number to it.remark })

        goods.getGoodList()
        // The reloaded good carries its ticket lines: 2 sold and 1 given by the discount.
        idleUntil { goods.goodList.value.single().ticketGoods!!.isNotEmpty() }
        assertEquals(listOf(2, 1), goods.goodList.value.single().ticketGoods!!.map { it.number })

        val stored = netJson.parseToJsonElement(data.readText()).jsonObject
        // One row in each of the five collections: the group, the good, the discount, the ticket,
        // and a single ticketGoods row.
        assertEquals(listOf(1, 1, 1, 1, 1), listOf("groups", "goods", "discounts", "tickets", "ticketGoods").map { stored[it]!!.jsonArray.size })
    }

    @Test
    fun aNewTagSavedWithAGoodFromTheFormReachesTheSaleScreen() {
        ActivityScenario.launch(MainActivity::class.java).use {
            setUpGroup()
            rule.openTab("商品")
            rule.onNodeWithContentDescription("添加商品").performClick()
            // hasSetTextAction picks the editable field and not a label with the same text.
            rule.onNode(hasText("商品名称") and hasSetTextAction()).performTextInput("徽章")
            rule.onNode(hasText("价格") and hasSetTextAction()).performTextInput("15")
            rule.onNodeWithText("新标签").performTextInput("吧唧")
            rule.onNodeWithContentDescription("添加标签").performClick()
            rule.onNodeWithText("保存").performClick()
            // The form is closed once its "新标签" field is gone, which means the save went through.
            rule.waitUntil(10_000) { rule.onAllNodesWithText("新标签").fetchSemanticsNodes().isEmpty() }
            rule.openTab("新单据")
            // The tag row's chip; the goods list shows no tags.
            rule.waitForText("吧唧")
        }
    }

    @Test
    fun theWelcomePageOpenedAgainFromTheSettingsStartsOnce() {
        ActivityScenario.launch(MainActivity::class.java).use {
            setUpGroup()
            rule.openTab("设置")
            rule.waitForText("二维码前缀")
            // With the server gone, each start of the page fails to connect once.
            server.destroy()
            server.waitFor()
            ShadowLog.clear()
            // Counts the ConnectException logs under the AndroidScope tag since the clear above.
            fun failed() = ShadowLog.getLogsForTag("AndroidScope").count { log -> log.throwable is ConnectException }
            // Fetching the nodes lets the page compose as time goes on.
            fun retryShown() = rule.onAllNodesWithText("网络不通 重试").fetchSemanticsNodes().isNotEmpty()
            // Index 0 is the first "保存" node; pressing it opens the Welcome page again.
            rule.onAllNodesWithText("保存")[0].performClick()
            rule.waitUntil(10_000) { retryShown() && failed() > 0 }
            val settled = System.currentTimeMillis() + 2_000
            // After the first failure, waits at least 2 s more with no requests pending, so any
            // second start would have time to log.
            rule.waitUntil(10_000) { retryShown() && System.currentTimeMillis() > settled && pendingRequests.value == 0 }
            // Exactly one failed connection shows the page started only once.
            assertEquals(1, failed())
        }
    }

    @Test
    fun aServerThatDoesNotAnswerLeavesTheLoadingViewAndDoesNotEndTheApp() {
        // A later start of a remote group, with nothing listening at the stored address.
        server.destroy()
        server.waitFor()
        runBlocking {
            val prefs = PreferencesManager(context)
            prefs.editString(PreferencesKeys.DatabaseType.value, DatabaseType.Remote.value)
            prefs.editString(PreferencesKeys.RemoteDatabaseAddress.value, GlobalStore.remoteDatabaseAddress.value)
            // These preferences describe a remote group saved by an earlier run, pointing at the
            // address of the stopped server.
            prefs.editString(PreferencesKeys.GroupName.value, "漫研社")
        }
        // With GlobalStore cleared, startup has to load everything from the preferences above.
        GlobalStore.clear()
        val uncaught = CopyOnWriteArrayList<Throwable>()
        val thread = Thread.currentThread()
        val previous = thread.uncaughtExceptionHandler
        // Exceptions escaping on the test thread are collected here instead of ending the run.
        thread.setUncaughtExceptionHandler { _, e -> uncaught += e }
        try {
            ActivityScenario.launch(MainActivity::class.java).use {
                // Waits until startup has applied remote mode and no request is pending, so the
                // connection attempt has finished.
                idleUntil { GlobalStore.databaseType.value == DatabaseType.Remote.value && pendingRequests.value == 0 }
                rule.onNodeWithText("网络不通 重试").assertExists()
                rule.onNodeWithText("跳过等待").assertExists()
            }
        } finally {
            // The thread's previous handler is restored even if the launch or an assertion failed.
            thread.uncaughtExceptionHandler = previous
        }
        // No exception may have escaped while the app started against a server that does not
        // answer.
        assertEquals(listOf<Throwable>(), uncaught)
    }
}
