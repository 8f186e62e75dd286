package com.example.comiexhibitionhelper.service

import java.util.concurrent.ConcurrentHashMap

/**
 * A named event shared across the app: every EventHook with the same name reaches the handler that
 * was last registered with [on].
 */
class EventHook(private val name: String) {
    @Suppress("UNCHECKED_CAST")
    fun <T> on(handler: (T) -> Unit) {
        handlers[name] = handler as (Any?) -> Unit
    }

    fun trigger(value: Any?) {
        handlers[name]?.invoke(value)
    }

    private companion object {
        val handlers = ConcurrentHashMap<String, (Any?) -> Unit>()
    }
}
