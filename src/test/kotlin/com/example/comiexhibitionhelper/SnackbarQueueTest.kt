package com.example.comiexhibitionhelper

import com.example.comiexhibitionhelper.ui.components.MessagePriority
import com.example.comiexhibitionhelper.ui.components.QueuedMessage
import com.example.comiexhibitionhelper.ui.components.SnackbarQueueManager
import com.example.comiexhibitionhelper.ui.components.SnackbarType
import com.example.comiexhibitionhelper.ui.components.UseMessageParams
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class SnackbarQueueTest {
    private fun message(msg: String, priority: MessagePriority = MessagePriority.Normal, type: SnackbarType = SnackbarType.Info) =
        QueuedMessage(UseMessageParams(msg, type = type), priority)

    @After
    fun clear() = SnackbarQueueManager.clearQueue()

    @Test
    fun higherPriorityComesFirstThenInOrder() {
        SnackbarQueueManager.addMessage(message("a", MessagePriority.Low))
        SnackbarQueueManager.addMessage(message("b", MessagePriority.High))
        SnackbarQueueManager.addMessage(message("c", MessagePriority.Low))
        val order = generateSequence { SnackbarQueueManager.getNextMessage()?.params?.msg }.toList()
        assertEquals(listOf("b", "a", "c"), order)
    }

    @Test
    fun repeatsMergeIntoOneCountedMessageUpToThree() {
        repeat(3) { SnackbarQueueManager.addMessage(message("已保存")) }
        assertFalse(SnackbarQueueManager.addMessage(message("已保存")))
        assertEquals(listOf("已保存 (3次)"), generateSequence { SnackbarQueueManager.getNextMessage()?.params?.msg }.toList())
    }

    @Test
    fun overridePreviousReplacesMessagesOfItsType() {
        SnackbarQueueManager.addMessage(message("旧", type = SnackbarType.Error))
        SnackbarQueueManager.addMessage(QueuedMessage(UseMessageParams("新", type = SnackbarType.Error, overridePrevious = true)))
        assertEquals(listOf("新"), generateSequence { SnackbarQueueManager.getNextMessage()?.params?.msg }.toList())
    }

    @Test
    fun theQueueKeepsTenDroppingTheLowest() {
        SnackbarQueueManager.addMessage(message("low", MessagePriority.Low))
        (1..10).forEach { SnackbarQueueManager.addMessage(message("m$it", MessagePriority.High)) }
        assertEquals(10, SnackbarQueueManager.getQueueSize())
        assertEquals((1..10).map { "m$it" }, generateSequence { SnackbarQueueManager.getNextMessage()?.params?.msg }.toList())
    }
}
