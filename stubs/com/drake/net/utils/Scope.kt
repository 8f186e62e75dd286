/*
 * Stand-in for com.drake.net.utils.scope/scopeNet (the Net library, served by no registry here):
 * each starts the block in a new AndroidScope on the main thread.
 */
package com.drake.net.utils

import com.drake.net.scope.AndroidScope
import kotlinx.coroutines.CoroutineScope

fun scope(block: suspend CoroutineScope.() -> Unit): AndroidScope = AndroidScope().launch(block)

fun scopeNet(block: suspend CoroutineScope.() -> Unit): AndroidScope = AndroidScope().launch(block)
