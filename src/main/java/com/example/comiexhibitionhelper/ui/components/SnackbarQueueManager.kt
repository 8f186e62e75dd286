/*
 * Keeps a bounded snackbar queue that merges repeated messages. addMessage either replaces all
 * queued entries of one type or counts repeats of the same text and type within two seconds,
 * relabelling or rejecting them. getNextMessage pops the highest priority. State is shared by all
 * callers of this object.
 */
package com.example.comiexhibitionhelper.ui.components

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

object SnackbarQueueManager {
    private val messageQueue = mutableListOf<QueuedMessage>()
    private val messageCounts = ConcurrentHashMap<String, AtomicInteger>()
    private val lastMessageTime = ConcurrentHashMap<String, Long>()
    
    private const val MAX_QUEUE_SIZE = 10
    private const val DEDUPLICATION_WINDOW = 2000L // 2秒内的重复消息会被合并
    private const val MAX_DUPLICATE_COUNT = 3
    
    fun addMessage(message: QueuedMessage): Boolean {
        // Key for both maps; unlike the id, it uses the raw text, not its hash.
        val messageKey = "${message.params.msg}_${message.params.type}"
        val currentTime = System.currentTimeMillis()
        
        // Override path returns before counting and before the size limit.
        if (message.params.overridePrevious) {
            // 如果设置了覆盖，移除同类型的旧消息
            messageQueue.removeAll { it.params.type == message.params.type }
            messageQueue.add(message)
            lastMessageTime[messageKey] = currentTime
            return true
        }
        
        // An unseen key reads 0, so its first message takes the else branch with count 1.
        val lastTime = lastMessageTime[messageKey] ?: 0L
        val timeDiff = currentTime - lastTime
        
        if (timeDiff < DEDUPLICATION_WINDOW) {
            // 在去重窗口内，检查重复次数
            val count = messageCounts.getOrPut(messageKey) { AtomicInteger(0) }
            val newCount = count.incrementAndGet()
            
            // Repeats after the first reach 2 and 3; the next reaches 4 and is rejected without
            // refreshing the time, so the window lapses two seconds after the last accepted copy.
            if (newCount > MAX_DUPLICATE_COUNT) {
                // 超过最大重复次数，不再添加
                return false
            }
            
            // 更新消息显示重复次数
            val updatedMessage = message.copy(
                params = message.params.copy(
                    msg = if (newCount > 1) "${message.params.msg} (${newCount}次)" else message.params.msg
                )
            )
            
            // 移除同一消息（同文本、同类型，id 只差计数后缀）的旧消息，添加新消息
            val messageGroup = message.id.substringBeforeLast('_')
            messageQueue.removeAll { it.id.substringBeforeLast('_') == messageGroup }
            messageQueue.add(updatedMessage)
        } else {
            // 超出去重窗口，重置计数
            messageCounts[messageKey] = AtomicInteger(1)
            messageQueue.add(message)
        }
        
        lastMessageTime[messageKey] = currentTime
        
        // 维护队列大小
        if (messageQueue.size > MAX_QUEUE_SIZE) {
            // Stable sort, so the dropped entry is the last of the lowest priority in list order,
            // possibly the one just added.
            messageQueue.sortByDescending { it.priority.value }
            messageQueue.removeLastOrNull()
        }
        
        return true
    }
    
    fun getNextMessage(): QueuedMessage? {
        if (messageQueue.isEmpty()) return null
        
        // 按优先级排序
        messageQueue.sortByDescending { it.priority.value }
        // Ties keep list order.
        return messageQueue.removeFirstOrNull()
    }
    
    fun clearQueue() {
        messageQueue.clear()
        messageCounts.clear()
        lastMessageTime.clear()
    }
    
    fun getQueueSize(): Int = messageQueue.size
}
