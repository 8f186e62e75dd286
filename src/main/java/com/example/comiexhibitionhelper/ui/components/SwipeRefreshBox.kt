package com.example.comiexhibitionhelper.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

/** How the refresh indicator shows: a spinning circle pulled down over the content. */
enum class SwipeRefreshType { Rolling }

/**
 * Pull to refresh: [onRefresh] gets a function to call when the refresh is over, which hides the
 * indicator. The box is as wide as its content, which takes its [width] share of the row itself.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SwipeRefreshBox(
    onRefresh: (done: () -> Unit) -> Unit,
    width: Float = 1f,
    type: SwipeRefreshType = SwipeRefreshType.Rolling,
    content: @Composable () -> Unit,
) {
    var refreshing by remember { mutableStateOf(false) }
    PullToRefreshBox(
        isRefreshing = refreshing,
        onRefresh = {
            refreshing = true
            onRefresh { refreshing = false }
        },
        modifier = Modifier.fillMaxHeight(),
    ) {
        Box { content() }
    }
}
