package com.example.comiexhibitionhelper.ui.pages.statistics

import androidx.compose.runtime.DisposableEffectResult

/**
 * Adapts a plain callback for DisposableEffect. off runs when the effect leaves composition or its
 * keys change.
 */
private class OnDisposeEffectResult(
    private val off: () -> Unit
) : DisposableEffectResult {
    override fun dispose() {
        off()
    }
}
