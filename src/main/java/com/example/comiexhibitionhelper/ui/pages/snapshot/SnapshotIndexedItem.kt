/*
 * Renders one lazy column row of the snapshot list: it casts the element at idx to TicketSnapshot,
 * wraps it in LazyColumnSpacers with its index and shows it through SnapshotListItem, whose click
 * opens the snapshot detail route.
 */
package com.example.comiexhibitionhelper.ui.pages.snapshot

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import com.example.comiexhibitionhelper.data.model.TicketSnapshot
import com.example.comiexhibitionhelper.data.static_.Routes
import com.example.comiexhibitionhelper.ui.components.LazyColumnSpacers

class SnapshotIndexedItem(
    private val items: List<*>,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, idx: Int) {
        // Any element that is not a TicketSnapshot throws ClassCastException here.
        val item = items[idx] as TicketSnapshot
        LazyColumnSpacers(idx) {
            SnapshotListItem(
                item,
                remember(navController) {
                    {
                        navController.navigate(Routes.SnapshotDetail.value) {
                            // Single top keeps repeated taps from stacking a second detail entry,
                            // and restoreState brings back that destination's saved state.
                            this.launchSingleTop = true
                            this.restoreState = true
                        }
                    }
                })
        }
    }
}
