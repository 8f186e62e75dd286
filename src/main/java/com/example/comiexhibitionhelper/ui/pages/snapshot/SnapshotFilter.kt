package com.example.comiexhibitionhelper.ui.pages.snapshot

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.comiexhibitionhelper.data.model.SnapshotState
import com.example.comiexhibitionhelper.data.model.TicketSnapshot
import com.example.comiexhibitionhelper.ui.components.snapshotStateLabel

/**
 * The states the snapshot list shows. Shared at file level, like the list's scroll state in the
 * view model, so the drawer's SnapshotFilter and the list's useSnapshotFilter see the same choice.
 */
private val shownStates = mutableStateOf(SnapshotState.entries.map { it.value }.toSet())

/** The list's filter: a snapshot is shown while its state is ticked in SnapshotFilter. */
@Composable
fun useSnapshotFilter(): (TicketSnapshot) -> Boolean {
    val states by shownStates
    return remember(states) { { snapshot: TicketSnapshot -> snapshot.state in states } }
}

/** 筛选: one checkbox per snapshot state. */
@Composable
fun SnapshotFilter() {
    Text("按状态筛选")
    SnapshotState.entries.forEach { state ->
        val checked = state.value in shownStates.value
        Row(
            modifier = Modifier
                .padding(vertical = 2.dp)
                .toggleable(checked) { on ->
                    shownStates.value = if (on) shownStates.value + state.value else shownStates.value - state.value
                },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Checkbox(checked = checked, onCheckedChange = null)
            Text(snapshotStateLabel(state.value))
        }
    }
}
