package com.example.comiexhibitionhelper.service

import java.util.concurrent.CopyOnWriteArrayList

/**
 * A value holder that tells its watchers when the value changes. Setting an equal value notifies
 * no one.
 */
class Ref<T>(initial: T) {
    private val watchers = CopyOnWriteArrayList<(T, T) -> Unit>()

    var value: T = initial
        set(new) {
            val old = field
            field = new
            if (old != new) watchers.forEach { it(new, old) }
        }

    /**
     * Calls [onChange] with the new and the old value after each change; the returned function
     * stops watching.
     */
    fun watch(onChange: (new: T, old: T) -> Unit): () -> Unit {
        watchers.add(onChange)
        return { watchers.remove(onChange) }
    }
}

fun <T> watch(ref: Ref<T>, onChange: (new: T, old: T) -> Unit): () -> Unit = ref.watch(onChange)
