/*
 * Runs the Snapshot tab of MainActivity against snapshots.json in the app's files directory. Tests
 * seed that file as JSON, launch with show(), act through the UI and read the file back with
 * stored() to see what was saved. A scan is faked by answering the activity started for result
 * with a scan_result extra holding a JSON payload built by qr(). Without a type, that payload is
 * taken as a ticket; with the State type, it changes the state of a known snapshot. reset() closes
 * the scenario and deletes the file after each test.
 */
package com.example.comiexhibitionhelper

import android.Manifest
import android.app.Activity.RESULT_OK
import android.app.Application
import android.content.Context
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.drake.net.netJson
import com.example.comiexhibitionhelper.data.model.QrcodeType
import com.example.comiexhibitionhelper.data.model.SnapshotItem
import com.example.comiexhibitionhelper.data.model.SnapshotState
import com.example.comiexhibitionhelper.data.model.TicketSnapshot
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** The Snapshot tab (scan, new / state change / override, order, filter) and the detail page, in the app. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class SnapshotPageTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * A getter, so the path is rebuilt from context.filesDir on each read.
     */
    private val file get() = File(context.filesDir, "snapshots.json")
    private lateinit var scenario: ActivityScenario<MainActivity>

    @Before
    fun storedGroupAndCamera() {
        storeLocalGroup(context)
        // The camera permission is granted on the shadow Application before any launch.
        shadowOf(context as Application).grantPermissions(Manifest.permission.CAMERA)
    }

    @After
    fun reset() {
        // scenario is lateinit and only set in show(), so every test has to call show() before
        // this runs.
        scenario.close()
        file.delete()
        resetApp(context)
    }

    /** Waits for [text], letting the clock of the message queue run on. */
    private fun waitForText(text: String) = idleUntil {
        // Each poll moves the compose main clock 100 ms, so timed UI keeps progressing while the
        // test waits.
        rule.mainClock.advanceTimeBy(100)
        rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    /** Starts the app and goes to the Snapshot tab from the bottom bar. */
    private fun show() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
        rule.openTab("快照")
        waitForText("快照列表")
    }

    private fun shot(name: String) = scenario.onActivity { screenshot(it, name) }

    /**
     * Encodes with netJson, the same instance stored() decodes with. Tests seed before show().
     */
    private fun seed(vararg snapshots: TicketSnapshot) = file.writeText(netJson.encodeToString(snapshots.toList()))

    /** What is kept in the file; null while it is being written. */
    private fun stored(): List<TicketSnapshot>? = runCatching { netJson.decodeFromString<List<TicketSnapshot>>(file.readText()) }.getOrNull()

    /**
     * Items are numbered from 1 in the order given and carry the snapshot's id. For example,
     * snapshot("A1-7", …, "徽章" to 2, "立牌" to 1) gives items (1, A1-7, 徽章, 2) and (2, A1-7, 立牌, 1).
     */
    private fun snapshot(id: String, state: String, time: String, vararg goods: Pair<String, Int>) = TicketSnapshot(
        id, state, time, goods.mapIndexed { i, (name, n) -> SnapshotItem(i + 1, id, name, n) },
    )

    /**
     * goods is inserted raw, so callers pass a JSON array of [name, count] string pairs. A null
     * state or type becomes the JSON literal null rather than a quoted string.
     */
    private fun qr(id: String, goods: String, state: String? = null, type: String? = null) =
        """{"id":"$id","date":"2024-05-01T10:00:00Z","goods":$goods,"state":${state?.let { "\"$it\"" }},"type":${type?.let { "\"$it\"" }}}"""

    /** The top bar's buttons that have a tooltip: the drawer's, then the scan's (or the QR's, then delete's). */
    private fun tooltipButton(index: Int) =
        rule.onAllNodes(hasClickAction() and SemanticsMatcher.keyIsDefined(SemanticsActions.OnLongClick))[index]

    /** Scans [code] with the camera from the page's scan sheet. */
    private fun scan(code: String) {
        // Opens the scan sheet; 扫描二维码 is its camera option.
        tooltipButton(1).performClick()
        rule.onNodeWithText("扫描二维码").performClick()
        scenario.onActivity {
            val shadow = shadowOf(it)
            // This is the scanner request the click just started. Answering it with RESULT_OK and
            // scan_result hands code to the page as if the camera had read it.
            val started = shadow.nextStartedActivityForResult
            shadow.receiveResult(started.intent, RESULT_OK, Intent().putExtra("scan_result", code))
        }
        // Lets the returned result be handled before the caller goes on.
        rule.waitForIdle()
    }

    /**
     * The row's top edge in the root, used to read the list's on-screen order.
     */
    private fun top(text: String) = rule.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top

    @Test
    fun aScannedTicketQrMakesANewSnapshotAndTheSameIdOverridesIt() {
        show()
        // A payload with no state or type makes a new snapshot. The file then holds one snapshot
        // in state New with 徽章 × 2, the count parsed from the string "2".
        scan(qr("A1-12", """[["徽章","2"]]"""))
        idleUntil { rule.onAllNodesWithText("A1-12").fetchSemanticsNodes().isNotEmpty() }
        waitForText("已同步快照")
        assertEquals(listOf(SnapshotState.New.value to listOf("徽章" to 2)), stored()!!.map { s -> s.state to s.list.map { it.name to it.number } })

        // The same id again asks whether to override. After 确定, the single snapshot's items are
        // replaced, so 徽章 becomes 3 and 立牌 is added.
        scan(qr("A1-12", """[["徽章","3"],["立牌","1"]]"""))
        rule.onNodeWithText("是否覆盖旧的快照?").assertIsDisplayed()
        rule.onNodeWithText("确定").performClick()
        // stored() returns null while the file is mid-write, hence the ?. chain on the wait.
        idleUntil { stored()?.singleOrNull()?.list?.size == 2 }
        assertEquals(listOf("徽章" to 3, "立牌" to 1), stored()!!.single().list.map { it.name to it.number })
    }

    @Test
    fun aStateQrChangesAKnownSnapshotAndIsRefusedForAnUnknownId() {
        seed(snapshot("A1-1", SnapshotState.New.value, "2024-05-01T10:00:00Z", "徽章" to 2))
        show()
        // A State payload for A1-9, which isn't in the file, is refused with a message and leaves
        // only A1-1 stored.
        scan(qr("A1-9", "[]", SnapshotState.Finished.value, QrcodeType.State.value))
        waitForText("没有此快照，无法更新状态")
        assertEquals(listOf("A1-1"), stored()!!.map { it.id })

        // For the known id, the app asks before changing the state. After 确定, the stored state
        // becomes Finished and a 已完成 chip labelled 二维码 shows.
        scan(qr("A1-1", """[["徽章","2"]]""", SnapshotState.Finished.value, QrcodeType.State.value))
        rule.onNodeWithText("是否更新单据状态?").assertIsDisplayed()
        rule.onNodeWithText("确定").performClick()
        idleUntil { stored()?.singleOrNull()?.state == SnapshotState.Finished.value }
        rule.onNode(hasText("已完成") and hasContentDescription("二维码")).assertIsDisplayed()
    }

    @Test
    fun theListShowsNewestFirstByStateAndTheDrawerFiltersIt() {
        seed(
            snapshot("A1-1", SnapshotState.New.value, "2024-05-01T10:00:00Z"),
            snapshot("A1-2", SnapshotState.Finished.value, "2024-05-05T10:00:00Z"),
            snapshot("A1-3", SnapshotState.New.value, "2024-05-03T10:00:00Z"),
            snapshot("A1-4", SnapshotState.Pending.value, "2024-05-02T10:00:00Z"),
        )
        show()
        idleUntil { rule.onAllNodesWithText("A1-4").fetchSemanticsNodes().isNotEmpty() }
        // Sorting the ids by their top edge gives the on-screen order: the two New rows first, the
        // later one (A1-3) above A1-1, then Pending A1-4, then Finished A1-2.
        assertEquals(listOf("A1-3", "A1-1", "A1-4", "A1-2"), listOf("A1-1", "A1-2", "A1-3", "A1-4").sortedBy { top(it) })
        shot("snapshot-list")

        // Index 0 opens the drawer.
        tooltipButton(0).performClick()
        val finished = rule.onNode(hasText("已完成") and isToggleable())
        // The toggleable 已完成 chip hides Finished snapshots. A second click shows them again, so
        // A1-2 disappears and then returns.
        finished.performClick()
        rule.onAllNodesWithText("A1-2").assertCountEquals(0)
        finished.performClick()
        rule.onNodeWithText("A1-2").assertExists()
    }

    @Test
    fun theDetailPageTicksItemsUpdatesTheStateAndDeletes() {
        seed(snapshot("A1-7", SnapshotState.New.value, "2024-05-01T10:00:00Z", "徽章" to 2, "立牌" to 1))
        show()
        idleUntil { rule.onAllNodesWithText("A1-7").fetchSemanticsNodes().isNotEmpty() }
        // The list row's button that opens the detail page (the state chip has text).
        rule.onNode(hasClickAction() and hasAnySibling(hasText("A1-7")) and SemanticsMatcher.keyNotDefined(SemanticsProperties.Text))
            .performClick()
        // The detail page is open once 单据快照 shows.
        rule.onNodeWithText("单据快照").assertIsDisplayed()

        // Ticking 徽章 marks one of two items done. 更新状态 with only part ticked sets the state to
        // Pending.
        rule.onNodeWithText("徽章").performClick()
        rule.onNodeWithText("已完成 1 / 2").assertIsDisplayed()
        rule.onNodeWithText("更新状态").performClick()
        idleUntil { stored()?.singleOrNull()?.state == SnapshotState.Pending.value }
        waitForText("状态已更新为处理中")
        // The message covers the buttons until it goes.
        rule.mainClock.advanceTimeBy(6_000)
        // Waits for the message to go before clicking, since it covers the buttons.
        idleUntil { rule.onAllNodesWithText("状态已更新为处理中").fetchSemanticsNodes().isEmpty() }
        // With both items ticked, the same button sets the state to Finished.
        rule.onNodeWithText("立牌").performClick()
        rule.onNodeWithText("更新状态").performClick()
        idleUntil { stored()?.singleOrNull()?.state == SnapshotState.Finished.value }
        idleUntil { rule.onAllNodes(hasText("已完成") and hasContentDescription("二维码")).fetchSemanticsNodes().isNotEmpty() }
        shot("snapshot-detail")

        tooltipButton(1).performClick()
        rule.onNodeWithText("确认删除快照吗").assertIsDisplayed()
        rule.onNodeWithText("确认").performClick()
        // After 确认 the file holds an empty list, and the page goes back to 快照列表 with no A1-7 row.
        idleUntil { stored()?.isEmpty() == true }
        rule.waitForIdle()
        rule.onNodeWithText("快照列表").assertIsDisplayed()
        rule.onAllNodesWithText("A1-7").assertCountEquals(0)
    }
}
