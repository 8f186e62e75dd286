/*
 * Drives the 对账 tab of MainActivity over three tickets written straight into the group's Room
 * database before launch. It then checks both what the UI shows and what the DAO holds. Rows are
 * found by their 单据ID: text and turned back into ids by rowIds(), which rowButton and the sort and
 * filter checks build on. Bar and row buttons are picked by index, so their order on screen
 * matters. vm() reaches the activity's ViewModels to check set stock and snapshots.
 */
package com.example.comiexhibitionhelper

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.filter
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onChildren
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.comiexhibitionhelper.data.model.GlobalStore
import com.example.comiexhibitionhelper.data.model.GoodsModel
import com.example.comiexhibitionhelper.data.model.SnapshotVM
import com.example.comiexhibitionhelper.data.model.room.DiscountTicketGood
import com.example.comiexhibitionhelper.data.model.room.Good
import com.example.comiexhibitionhelper.data.model.room.Ticket
import com.example.comiexhibitionhelper.data.model.room.TicketGood
import com.example.comiexhibitionhelper.service.PreferencesKeys
import com.example.comiexhibitionhelper.service.PreferencesManager
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The 对账 tab of MainActivity over a stored group: tickets 1 (2 徽章, 30), 2 (a 套装 of 徽章 and 立牌
 * and a 立牌, 50, a 徽章 given) and 3 (a 立牌, 20, remark 老顾客). The screen is 320dp wide: wider,
 * a text field in a dialog never lets Compose idle under Robolectric (robolectric#8460).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w320dp-h720dp-xxhdpi")
class StatisticsPageTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private val context: Context = ApplicationProvider.getApplicationContext()
    private lateinit var scenario: ActivityScenario<MainActivity>
    /**
     * A getter that reads GlobalStore.db on each use. The !! throws if no database is open, so
     * storeLocalGroup must have run first.
     */
    private val dao get() = GlobalStore.db.value!!.ticketDao()

    @Before
    fun storedTickets() = runBlocking {
        storeLocalGroup(context)
        // Stored before the launch, so the app starts with Bluetooth enabled.
        PreferencesManager(context).editString(PreferencesKeys.EnableBlueTooth.value, "true")
        val db = GlobalStore.db.value!!
        db.goodDao().create(Good(groupId = 1, name = "徽章", price = 15.0, stock = 10, uuid = "g-1"))
        db.goodDao().create(Good(groupId = 1, name = "立牌", price = 20.0, stock = 10, uuid = "g-2"))
        // The setIds here and the goodId links below assume the three goods get ids 1, 2 and 3 in
        // creation order.
        db.goodDao().create(Good(groupId = 1, name = "套装", price = 30.0, setIds = "1,2", uuid = "g-3"))
        dao.createTicket(Ticket(groupId = 1, total = 30.0, createTime = "2026-12-16T10:00:00Z"))
        dao.createTicket(Ticket(groupId = 1, total = 50.0, createTime = "2026-12-17T10:00:00Z"))
        dao.createTicket(Ticket(groupId = 1, total = 20.0, createTime = "2026-12-17T11:00:00Z", remark = "老顾客"))
        dao.connectTicketGoods(
            TicketGood(ticketId = 1, number = 2, goodId = 1),
            TicketGood(ticketId = 2, number = 1, goodId = 3),
            TicketGood(ticketId = 2, number = 1, goodId = 2),
            TicketGood(ticketId = 3, number = 1, goodId = 2),
        )
        // The given 徽章 is stored as a discount link, apart from the ticket's goods links.
        dao.connectDiscountTicketGoods(DiscountTicketGood(ticketId = 2, number = 1, goodId = 1))
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    @After
    fun reset() {
        scenario.close()
        GlobalStore.enableBlueTooth.value = false
        resetApp(context)
    }

    /**
     * Polls for up to 10 seconds. substring is false by default, so the whole text must match.
     */
    private fun waitForText(text: String, substring: Boolean = false) = rule.waitUntil(10_000) {
        rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }

    private fun openStatistics() {
        rule.openTab("对账")
        waitForText("单据ID:")
    }

    /**
     * A row is a clickable node whose merged texts include the 单据ID: label.
     */
    private val rows get() = rule.onAllNodes(hasText("单据ID:") and hasClickAction())

    /** The ticket ids of the list's rows, top to bottom. */
    private fun rowIds() = rows.fetchSemanticsNodes().map { node ->
        val texts = node.config[SemanticsProperties.Text].map { it.text }
        // The id is the text right after the label. For example, texts [单据ID:, 3, …] give 3.
        texts[texts.indexOf("单据ID:") + 1].toInt()
    }

    /** A row's buttons: QR, detail, delete. */
    private fun rowButton(id: Int, n: Int) = rows[rowIds().indexOf(id)].onChildren().filter(hasClickAction())[n]

    /** The top bar's icon buttons with a tooltip (long click), in order. */
    private val barButtons
        get() = rule.onAllNodes(
            SemanticsMatcher.keyIsDefined(SemanticsActions.OnLongClick) and
                SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button)
        )

    private inline fun <reified T : androidx.lifecycle.ViewModel> vm(): T {
        lateinit var model: T
        // onActivity runs the block on the main thread and returns after it, so model is set
        // before it is returned.
        scenario.onActivity { model = ViewModelProvider(it)[T::class.java] }
        return model
    }

    @Test
    fun remarkEditIsKeptAndTheListSortsAndFilters() {
        openStatistics()
        // A long press on ticket 3's row opens the remark editor. After 确认, the DAO holds the new
        // remark.
        rows[rowIds().indexOf(3)].performTouchInput { longClick() }
        rule.onNodeWithText("老顾客").performTextReplacement("老顾客 已付款")
        rule.onNodeWithText("确认").performClick()
        idleUntil { runBlocking { dao.findAllTickets() }.single { it.id == 3 }.remark == "老顾客 已付款" }
        waitForText("备注已更新")

        scenario.close()
        // After a relaunch, clicking the row shows the remark read back from the database, and 确认
        // closes that dialog.
        scenario = ActivityScenario.launch(MainActivity::class.java)
        openStatistics()
        rows[rowIds().indexOf(3)].performClick()
        waitForText("老顾客 已付款")
        rule.onNodeWithText("确认").performClick()

        // The default order is by id, ascending.
        assertEquals(listOf(1, 2, 3), rowIds())
        rule.onNodeWithText("单据ID").performClick()
        // Switching the sort field to 金额 orders by totals 20, 30, 50, giving tickets 3, 1, 2. The
        // 升序 toggle then reverses this to 2, 1, 3.
        rule.onNodeWithText("金额").performClick()
        rule.waitUntil { rowIds() == listOf(3, 1, 2) }
        rule.onNode(SemanticsMatcher.expectValue(SemanticsProperties.ContentDescription, listOf("升序"))).performClick()
        rule.waitUntil { rowIds() == listOf(2, 1, 3) }

        barButtons[0].performClick()
        // Filtering on 立牌 keeps tickets 2 and 3, which both contain it, still in descending total
        // order.
        rule.onNode(hasText("立牌") and hasClickAction()).performClick()
        rule.waitUntil { rowIds() == listOf(2, 3) }
        scenario.onActivity { screenshot(it, "statistics-filter") }
    }

    @Test
    fun deletingATicketRemovesItsGoodsAndGiftsAndGivesSetStockBack() {
        openStatistics()
        // getSetCost(1) reads 1 at first. Ticket 2 is the only ticket with a 套装, and after it is
        // deleted through its delete button both goods 1 and 2 read 0.
        idleUntil { vm<GoodsModel>().getSetCost(1) == 1 }
        rowButton(2, 2).performClick()
        rule.onNodeWithText("确定").performClick()
        idleUntil { vm<GoodsModel>().getSetCost(1) == 0 && vm<GoodsModel>().getSetCost(2) == 0 }

        // Deleting ticket 2 removes its ticket row, its two goods links and its one gift link,
        // leaving goods links only for tickets 1 and 3.
        val stored = runBlocking { dao.findAllWithGoodsAndDiscounts() }
        assertEquals(listOf(1, 3), stored.map { it.ticket.id })
        assertEquals(listOf(1, 3), runBlocking { dao.findAllTicketGoods() }.map { it.ticketId })
        assertEquals(0, runBlocking { dao.findAllDiscountTicketGoods() }.size)
        waitForText("单据已删除")
        assertEquals(listOf(1, 3), rowIds())
        scenario.onActivity { screenshot(it, "statistics") }
    }

    @Test
    fun statisticsFollowTheFilterAndExportWritesEveryTicket() {
        openStatistics()
        rule.onNodeWithText("统计数据").performClick()
        // The total is 30 + 50 + 20 = 100.00. Per-good sales are 徽章 2 × 15 = 30, 套装 1 × 30 = 30
        // and 立牌 2 × 20 = 40, so 30.00 appears twice and 40.00 once; the given 徽章 shows as 赠送: 1.
        waitForText("100.00")
        assertEquals(1, rule.onAllNodesWithText("赠送: 1").fetchSemanticsNodes().size)
        assertEquals(2, rule.onAllNodesWithText("销售额: 30.00").fetchSemanticsNodes().size)
        rule.onNodeWithText("销售额: 40.00").assertExists()
        scenario.onActivity { screenshot(it, "statistics-content") }

        barButtons[1].performClick()
        // Filtering on 立牌 leaves tickets 2 and 3, 50 + 20 = 70.00.
        rule.onNode(hasText("立牌") and hasClickAction()).performClick()
        waitForText("70.00")
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }

        // On the list, barButtons[0] starts the export as an ACTION_CREATE_DOCUMENT request.
        // Registering an output stream for the Uri before answering with RESULT_OK captures what
        // the app writes there.
        barButtons[0].performClick()
        val document = Uri.parse("content://documents/tickets.csv")
        val written = ByteArrayOutputStream()
        scenario.onActivity {
            shadowOf(it.contentResolver).registerOutputStream(document, written)
            val request = shadowOf(it).nextStartedActivityForResult
            assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.action)
            shadowOf(it).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(document))
        }
        waitForText("单据已导出")
        // Blank lines are dropped. The header is followed by one line per ticket, all three in id
        // order.
        val lines = written.toString(Charsets.UTF_8).lines().filter { it.isNotEmpty() }
        assertEquals("单据ID,时间,金额,满减,商品,赠品,备注", lines[0])
        assertEquals(listOf("1", "2", "3"), lines.drop(1).map { it.substringBefore(",") })
        // Ticket 2's line joins its goods with ; and then lists the given 徽章 in its own column.
        assertTrue(lines[2].contains("套装×1;立牌×1,徽章×1"))
    }

    @Test
    fun detailShowsGoodsAndGiftsMakesASnapshotAndTakesAddedGoods() {
        openStatistics()
        rowButton(2, 1).performClick()
        waitForText("账单明细")
        waitForText("满赠商品")
        // All of ticket 2's goods and its gift are listed on the detail page.
        listOf("套装", "立牌", "徽章").forEach { rule.onNodeWithText(it).assertExists() }
        scenario.onActivity { screenshot(it, "statistics-detail") }

        // On the detail page, barButtons[1] makes a snapshot. Its items are only the sold goods,
        // 套装 and 立牌, without the gift.
        barButtons[1].performClick()
        waitForText("快照已生成")
        val snapshot = vm<SnapshotVM>().snapshotList.value.single()
        assertEquals(listOf("套装" to 1, "立牌" to 1), snapshot.list.map { it.name to it.number })

        // barButtons[3] adds goods. Adding 徽章 with quantity 2 raises the total from 50 to 50 + 2 ×
        // 15 = 80 and adds a third goods link to ticket 2.
        barButtons[3].performClick()
        rule.onNodeWithText("商品").performClick()
        rule.onNode(hasText("徽章") and hasClickAction()).performClick()
        rule.onNode(hasSetTextAction() and hasText("1")).performTextReplacement("2")
        rule.onNodeWithText("确认").performClick()
        idleUntil { runBlocking { dao.findAllTickets() }.single { it.id == 2 }.total == 80.0 }
        waitForText("金额: 80")
        assertEquals(3, runBlocking { dao.findAllTicketGoods() }.count { it.ticketId == 2 })
    }

    @Test
    fun bluetoothSyncWithoutAChosenDeviceAsksForOne() {
        openStatistics()
        // With Bluetooth enabled but no device chosen, sync asks for a device first.
        barButtons[1].performClick()
        waitForText("请先在蓝牙设置中选择要同步的设备")
        // None of the tickets was created with a uuid, yet all of them hold a non-empty one by
        // now.
        assertTrue(runBlocking { dao.findAllTickets() }.all { !it.uuid.isNullOrEmpty() })
    }
}
