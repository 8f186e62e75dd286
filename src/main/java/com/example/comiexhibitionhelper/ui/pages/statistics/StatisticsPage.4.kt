package com.example.comiexhibitionhelper.ui.pages.statistics

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DrawerState
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ProgressIndicatorDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.example.comiexhibitionhelper.R
import com.example.comiexhibitionhelper.data.model.AppUIContext
import com.example.comiexhibitionhelper.data.model.BluetoothSyncVM
import com.example.comiexhibitionhelper.data.model.Statistics
import com.example.comiexhibitionhelper.data.model.StatisticsDetail
import com.example.comiexhibitionhelper.data.model.Ticket
import com.example.comiexhibitionhelper.data.static_.Routes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun openTicketGoodList(
    statisticsDetail: StatisticsDetail,
    appUIContext: AppUIContext
) {
    statisticsDetail.getTicketGoodList {
        appUIContext.controller.navigate(Routes.StatisticsDetail.value) {
            // launchSingleTop prevents a second copy of the destination when it is already on top.
            // restoreState brings back its saved state.
            launchSingleTop = true
            restoreState = true
        }
    }
}

// The new value passed by the caller is ignored; the captured flag is applied instead.
private fun onOffChanged(
    coroutineScope: CoroutineScope,
    checked: MutableState<Boolean>,
    enabled: Boolean,
    showSnackbar: Boolean
) {
    coroutineScope.launch { checked.value = enabled }
}

    private fun dismissDrawer(
        coroutineScope: CoroutineScope,
        drawerState: DrawerState
    ) {
        // close() is a suspend function that animates the drawer, so it needs a coroutine.
        coroutineScope.launch { drawerState.close() }
    }

    private fun dismissDrawerFromMenu(
        coroutineScope: CoroutineScope,
        drawerState: DrawerState
    ) {
        coroutineScope.launch { drawerState.close() }
    }

    private fun syncTickets(
        coroutineScope: CoroutineScope,
        context: Context,
        bluetoothSyncVM: BluetoothSyncVM,
        statistics: Statistics
    ) {
        // The Bluetooth sync starts only after the UUID sync reports success. Nothing else happens
        // on failure.
        statistics.syncTicketsUUID(
            onSuccess = {
                coroutineScope.launch {
                    // The same scope is passed on, so the sync is tied to the caller's scope.
                    bluetoothSyncVM.runTicketSync(
                        context = context,
                        statistics = statistics,
                        scope = coroutineScope
                    )
                }
            },
            onFailure = {}
        )
    }

    private fun readTickets(state: State<List<Ticket>>): List<Ticket> {
        val v = state.value
        return v
    }

    private fun readBoolean(state: State<Boolean>): Boolean {
        val v = state.value
        return v
    }

    private fun readText(state: State<String>): String {
        val v = state.value
        return v
    }

    private fun readProgress(state: State<Float>): Float {
        val v = state.value
        return v
    }

@Composable
private fun ProgressColumnContent(
    progress: State<Float>,
    subtitle: State<String>
) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(text = readText(subtitle))
        Spacer(modifier = Modifier.height(16.dp))
        // Passing progress as a lambda lets the indicator read the value when it draws.
        LinearProgressIndicator(
            progress = { readProgress(progress) },
            modifier = Modifier.fillMaxWidth(),
            color = ProgressIndicatorDefaults.linearColor,
            trackColor = ProgressIndicatorDefaults.linearTrackColor,
            strokeCap = ProgressIndicatorDefaults.LinearStrokeCap
        )
        // This read happens during composition, so every progress change recomposes this column.
        val p = readProgress(progress)
        // The percentage shows only while progress is strictly between 0 and 1, so it is hidden
        // before start and at completion. toInt truncates: 0.456 becomes "45%", and 0.999 shows
        // "99%".
        if (p > 0f && p < 1f) {
            Text(
                text = "${(p * 100).toInt()}%",
                modifier = Modifier.align(Alignment.CenterHorizontally),
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }
}

@Composable
private fun CancelSyncButton(
    bluetoothSyncVM: BluetoothSyncVM,
    showCancelSyncButton: State<Boolean>
) {
    // Reading the state here subscribes this composable, so the button appears and disappears when
    // the flag changes.
    if (readBoolean(showCancelSyncButton)) {
        Button(
            onClick = { bluetoothSyncVM.cancelSync() },
            colors = ButtonDefaults.buttonColors(
                containerColor = MaterialTheme.colorScheme.error
            )
        ) { Text(text = stringResource(R.string.cancel_sync)) }
    }
}
