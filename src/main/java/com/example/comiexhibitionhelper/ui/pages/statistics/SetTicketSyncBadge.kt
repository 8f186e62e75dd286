package com.example.comiexhibitionhelper.ui.pages.statistics

import androidx.compose.runtime.MutableState

/**
 * Writing the state value recomposes anything that reads the badge.
 */
private suspend fun setTicketSyncBadge(badgeState: MutableState<Boolean>, newValue: Boolean) {
    badgeState.value = newValue
}
