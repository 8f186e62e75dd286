/*
 * Turns a ticket snapshot's state string into a Chinese label and into a coloured chip. Both
 * functions compare against the value strings of SnapshotState. A state that matches none of them
 * still renders: the label falls back to the raw string and the chip to green.
 */
package com.example.comiexhibitionhelper.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material3.AssistChip
import androidx.compose.material3.AssistChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.example.comiexhibitionhelper.data.model.SnapshotState
import com.example.comiexhibitionhelper.data.model.TicketSnapshot
import com.example.comiexhibitionhelper.data.static_.StaticColors

/** A snapshot state's name as the pages show it. */
fun snapshotStateLabel(state: String): String = when (state) {
    SnapshotState.New.value -> "新建"
    SnapshotState.Pending.value -> "处理中"
    SnapshotState.Finished.value -> "已完成"
    else -> state
}

/** The snapshot's state in its colour, with a QR icon: [onClick] shows the snapshot's QR. */
@Composable
fun SnapshotStateChip(modifier: Modifier = Modifier, snapshot: TicketSnapshot, onClick: () -> Unit) {
    // New takes the highlight colour and Pending the warning colour. Finished and every other
    // value share the fixed green, so any state without its own branch here looks finished.
    val color = when (snapshot.state) {
        SnapshotState.New.value -> StaticColors.Highlight.value
        SnapshotState.Pending.value -> StaticColors.Warning.value
        else -> Color(0xFF388E3C)
    }
    AssistChip(
        onClick = onClick,
        modifier = modifier,
        label = { Text(snapshotStateLabel(snapshot.state)) },
        leadingIcon = { Icon(Icons.Filled.QrCode, contentDescription = "二维码", modifier = Modifier.size(18.dp)) },
        colors = AssistChipDefaults.assistChipColors(
            containerColor = color,
            labelColor = Color.White,
            leadingIconContentColor = Color.White,
        ),
        border = null,
    )
}
