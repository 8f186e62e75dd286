package com.example.comiexhibitionhelper.service

import com.drake.net.scope.AndroidScope
import com.drake.net.utils.scopeNet
import com.example.comiexhibitionhelper.data.model.GlobalStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow

/** How many smartRequest calls are running; GlobalLoading shows while it is above 0. */
val pendingRequests = MutableStateFlow(0)

/**
 * Runs [remote] when the app works against the server (GlobalStore.databaseType is Remote at the
 * call), and [local] otherwise.
 */
fun smartRequest(
    remote: suspend CoroutineScope.() -> Unit,
    local: suspend CoroutineScope.() -> Unit,
): AndroidScope {
    val block = if (GlobalStore.databaseType.value == DatabaseType.Remote.value) remote else local
    pendingRequests.value++
    return scopeNet { block() }.finally { pendingRequests.value-- }
}
