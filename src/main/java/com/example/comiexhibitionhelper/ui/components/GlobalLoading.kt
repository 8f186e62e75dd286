package com.example.comiexhibitionhelper.ui.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import com.example.comiexhibitionhelper.service.pendingRequests

/** A bar across the top of the app while any data request (smartRequest) is running. */
@Composable
fun GlobalLoading() {
    val pending by pendingRequests.collectAsState()
    if (pending > 0) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
}
