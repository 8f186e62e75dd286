/*
 * Stand-in for com.drake.net.scope.AndroidScope (the Net library, served by no registry here):
 * a coroutine scope (on the main thread unless another dispatcher is given) whose failures go to handleError and whose finally blocks
 * run once the work ends, with the failure or null. The block runs in its own coroutineScope, so a
 * failed request started in it (Get/Post/Put/Delete) is thrown there once and fails neither the
 * launch nor the thread.
 */
package com.drake.net.scope

import android.util.Log
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

open class AndroidScope(dispatcher: CoroutineDispatcher = Dispatchers.Main) : CoroutineScope {
    override val coroutineContext: CoroutineContext = SupervisorJob() + dispatcher

    private val finallyBlocks = mutableListOf<AndroidScope.(Throwable?) -> Unit>()
    private var done = false
    private var error: Throwable? = null

    fun launch(block: suspend CoroutineScope.() -> Unit): AndroidScope {
        (this as CoroutineScope).launch {
            try {
                coroutineScope(block)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                error = e
                handleError(e)
            } finally {
                done = true
                finallyBlocks.forEach { it(error) }
            }
        }
        return this
    }

    /** Runs [block] when the work has ended; at once when it already has. */
    fun finally(block: AndroidScope.(Throwable?) -> Unit): AndroidScope {
        if (done) block(error) else finallyBlocks.add(block)
        return this
    }

    open fun handleError(e: Throwable) {
        Log.e("AndroidScope", "request failed", e)
    }
}
