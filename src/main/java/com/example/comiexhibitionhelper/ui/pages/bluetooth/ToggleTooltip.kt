/*
 * Flips a Material 3 tooltip between shown and hidden; being suspend, it must run in a coroutine.
 */
package com.example.comiexhibitionhelper.ui.pages.bluetooth

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.TooltipState

@OptIn(ExperimentalMaterial3Api::class)
suspend fun toggleTooltip(tooltipState: TooltipState) {
    if (tooltipState.isVisible) {
        tooltipState.dismiss()
    } else {
        tooltipState.show()
    }
}
