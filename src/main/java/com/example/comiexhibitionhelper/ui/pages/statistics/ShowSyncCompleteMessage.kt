package com.example.comiexhibitionhelper.ui.pages.statistics

import androidx.compose.ui.unit.dp
import com.example.comiexhibitionhelper.data.model.Statistics
import com.example.comiexhibitionhelper.ui.components.SnackbarType
import com.example.comiexhibitionhelper.ui.components.UseMessageParams

private suspend fun showSyncCompleteMessage(statistics: Statistics) {
    // The tickets are fetched before the snackbar so that its claim of a refreshed list holds.
    statistics.getTicketList()
    // No message appears when messager is null.
    messager?.invoke(
        UseMessageParams(
            text = "蓝牙同步完成，列表已刷新",
            width = 200.dp,
            type = SnackbarType.Success
        )
    )
}
