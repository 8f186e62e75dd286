package com.example.comiexhibitionhelper.service

import com.drake.net.scope.AndroidScope
import com.drake.net.utils.scopeNet
import com.example.comiexhibitionhelper.data.model.GlobalStore
import kotlinx.coroutines.CoroutineScope

/**
 * Runs [remote] when the app works against the server (GlobalStore.databaseType is Remote at the
 * call), and [local] otherwise.
 */
fun smartRequest(
    remote: suspend CoroutineScope.() -> Unit,
    local: suspend CoroutineScope.() -> Unit,
): AndroidScope {
    val block = if (GlobalStore.databaseType.value == DatabaseType.Remote.value) remote else local
    return scopeNet { block() }
}
