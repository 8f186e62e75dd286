/*
 * Provides an empty RowScope content lambda that serves as a no-op placeholder slot.
 */
package com.example.comiexhibitionhelper.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

val emptyBadgeContent: @Composable (RowScope.() -> Unit) = { 
    // 占位
}
