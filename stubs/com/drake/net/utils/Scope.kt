/*
 * Stand-in for com.drake.net.utils.scope/scopeNet (the Net library, served by no registry here):
 * each starts the block in a new AndroidScope, on the main thread unless scope is given another
 * dispatcher.
 */
package com.drake.net.utils

import com.drake.net.scope.AndroidScope
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

fun scope(
    dispatcher: CoroutineDispatcher = Dispatchers.Main,
    block: suspend CoroutineScope.() -> Unit,
): AndroidScope = AndroidScope(dispatcher).launch(block)

fun scopeNet(block: suspend CoroutineScope.() -> Unit): AndroidScope = AndroidScope().launch(block)
