package com.example.comiexhibitionhelper.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.drake.net.scope.AndroidScope

/** Whether the work is running, and the function that starts it. */
data class UseAndroidScopeReturn(
    val loading: State<Boolean>,
    val start: () -> Unit,
)

/** Starts [block]'s work on demand; loading is true until the scope it returns has finished. */
@Composable
fun useAndroidScope(block: () -> AndroidScope): UseAndroidScopeReturn {
    val loading = remember { mutableStateOf(false) }
    return UseAndroidScopeReturn(loading) {
        loading.value = true
        block().finally { loading.value = false }
    }
}
