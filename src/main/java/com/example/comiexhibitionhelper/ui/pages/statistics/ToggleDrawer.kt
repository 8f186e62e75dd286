package com.example.comiexhibitionhelper.ui.pages.statistics

import androidx.compose.material3.DrawerState

/**
 * Suspends until the open or close animation completes.
 */
private suspend fun toggleDrawer(drawerState: DrawerState) {
    // Any state other than closed, including open, leads to a close call.
    if (drawerState.isClosed) drawerState.open() else drawerState.close()
}
