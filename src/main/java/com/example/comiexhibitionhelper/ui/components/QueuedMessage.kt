/*
 * Bundles snackbar parameters with a priority, a creation time and an id used to group equal
 * messages.
 */
package com.example.comiexhibitionhelper.ui.components

import java.util.concurrent.atomic.AtomicInteger

data class QueuedMessage(
    val params: UseMessageParams,
    val priority: MessagePriority = MessagePriority.Normal,
    val timestamp: Long = System.currentTimeMillis(),
    val id: String = generateMessageId(params.msg, params.type)
) {
    companion object {
        private val messageCounter = AtomicInteger(0)
        
        fun generateMessageId(msg: String, type: SnackbarType): String {
            // E.g. type Error, text hash 42, counter 7 gives Error_42_7.
            return "${type.name}_${msg.hashCode()}_${messageCounter.incrementAndGet()}"
        }
    }
}
