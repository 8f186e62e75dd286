/*
 * Checks SnackbarQueueManager, a queue used through its type name that orders messages by
 * priority, merges repeats and caps its size. It also checks the useSnackbar host that shows those
 * messages. The first four tests add messages and then drain the queue with getNextMessage until
 * it returns null; clearQueue runs after each test so nothing is left for the next. The last two
 * compose useSnackbar and check that a snackbar keeps the width it was sent with when another
 * message is sent behind it.
 */
package com.example.comiexhibitionhelper

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.example.comiexhibitionhelper.ui.components.MessagePriority
import com.example.comiexhibitionhelper.ui.components.QueuedMessage
import com.example.comiexhibitionhelper.ui.components.SnackbarQueueManager
import com.example.comiexhibitionhelper.ui.components.SnackbarType
import com.example.comiexhibitionhelper.ui.components.UseMessageParams
import com.example.comiexhibitionhelper.ui.components.useSnackbar
import kotlinx.coroutines.Job
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SnackbarQueueTest {
    @get:Rule
    val rule = createComposeRule()

    private fun message(msg: String, priority: MessagePriority = MessagePriority.Normal, type: SnackbarType = SnackbarType.Info) =
        QueuedMessage(UseMessageParams(msg, type = type), priority)

    /**
     * Empties the shared queue after every test so leftover messages can't change the next test's
     * order or size.
     */
    @After
    fun clear() = SnackbarQueueManager.clearQueue()

    @Test
    fun higherPriorityComesFirstThenInOrder() {
        SnackbarQueueManager.addMessage(message("a", MessagePriority.Low))
        SnackbarQueueManager.addMessage(message("b", MessagePriority.High))
        SnackbarQueueManager.addMessage(message("c", MessagePriority.Low))
        // generateSequence stops at the first null, so order holds every queued message. b comes
        // out first as High, then a before c, both Low, in insertion order.
        val order = generateSequence { SnackbarQueueManager.getNextMessage()?.params?.msg }.toList()
        assertEquals(listOf("b", "a", "c"), order)
    }

    @Test
    fun repeatsMergeIntoOneCountedMessageUpToThree() {
        // Three identical sends merge into one entry whose text gains the count.
        repeat(3) { SnackbarQueueManager.addMessage(message("已保存")) }
        // The fourth identical add returns false, so the count stays at 3 and the drain yields
        // just "已保存 (3次)".
        assertFalse(SnackbarQueueManager.addMessage(message("已保存")))
        assertEquals(listOf("已保存 (3次)"), generateSequence { SnackbarQueueManager.getNextMessage()?.params?.msg }.toList())
    }

    @Test
    fun overridePreviousReplacesMessagesOfItsType() {
        SnackbarQueueManager.addMessage(message("旧", type = SnackbarType.Error))
        // overridePrevious drops the queued Error message 旧, so only 新 is left.
        SnackbarQueueManager.addMessage(QueuedMessage(UseMessageParams("新", type = SnackbarType.Error, overridePrevious = true)))
        assertEquals(listOf("新"), generateSequence { SnackbarQueueManager.getNextMessage()?.params?.msg }.toList())
    }

    @Test
    fun theQueueKeepsTenDroppingTheLowest() {
        // Eleven messages go in against a cap of ten. The Low one is dropped, leaving m1 to m10 in
        // the order they were added.
        SnackbarQueueManager.addMessage(message("low", MessagePriority.Low))
        (1..10).forEach { SnackbarQueueManager.addMessage(message("m$it", MessagePriority.High)) }
        assertEquals(10, SnackbarQueueManager.getQueueSize())
        assertEquals((1..10).map { "m$it" }, generateSequence { SnackbarQueueManager.getNextMessage()?.params?.msg }.toList())
    }

    /** Whether the snackbar showing [text] (the text or one of its parents) is [width] wide. */
    private fun shownAtWidth(text: String, width: Dp) =
        with(rule.density) { width.roundToPx() } in
            generateSequence(rule.onNodeWithText(text).fetchSemanticsNode()) { it.parent }.map { it.size.width }

    @Test
    fun aQueuedErrorShowsAtItsOwnWidthNotTheLastSentMessages() {
        // send is captured inside setContent so the test can call useMessage from runOnIdle,
        // outside composition.
        lateinit var send: (UseMessageParams) -> Job
        rule.setContent {
            val snackbar = useSnackbar()
            send = snackbar.useMessage
            snackbar.SnackBarHostWithDefault()
        }
        rule.runOnIdle {
            // The 300dp Error is sent first and the 200dp Success right after it. The check is
            // that the Error is laid out at 300dp, not at the later message's width.
            send(UseMessageParams("保存失败", 300.dp, type = SnackbarType.Error))
            send(UseMessageParams("已保存", 200.dp, type = SnackbarType.Success))
        }
        rule.waitUntil(5_000) { rule.onAllNodesWithText("保存失败").fetchSemanticsNodes().isNotEmpty() }
        assertEquals(true, shownAtWidth("保存失败", 300.dp))
    }

    @Test
    fun aMessageSentAfterARecompositionWaitsForTheOneOnScreen() {
        lateinit var send: (UseMessageParams) -> Job
        // Reading intValue inside the content makes the later increment recompose it, so
        // useSnackbar runs again.
        val recompose = mutableIntStateOf(0)
        rule.setContent {
            recompose.intValue
            val snackbar = useSnackbar()
            send = snackbar.useMessage
            snackbar.SnackBarHostWithDefault()
        }
        rule.runOnIdle { send(UseMessageParams("保存失败", 300.dp, type = SnackbarType.Error)) }
        rule.waitUntil(5_000) { rule.onAllNodesWithText("保存失败").fetchSemanticsNodes().isNotEmpty() }
        // Forces a recomposition while 保存失败 is on screen.
        rule.runOnIdle { recompose.intValue++ }
        // A message sent after the recomposition must wait behind the one showing, so 保存失败 is
        // still found at its own 300dp once idle.
        rule.runOnIdle { send(UseMessageParams("已保存", 200.dp)) }
        rule.waitForIdle()
        assertEquals(true, shownAtWidth("保存失败", 300.dp))
    }
}
