/*
 * Renders one lazy grid cell of the snapshot list: it fetches the element at idx, casts it to
 * TicketSnapshot and shows it with SnapshotListItem, whose click handler navigates to the snapshot
 * detail route.
 */
package com.example.comiexhibitionhelper.ui.pages.snapshot

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import com.example.comiexhibitionhelper.data.model.TicketSnapshot
import com.example.comiexhibitionhelper.data.static_.Routes

class SnapshotGridItem(
    private val items: List<*>,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, idx: Int) {
        // Throws ClassCastException if the list holds anything other than TicketSnapshot.
        val item = items[idx] as TicketSnapshot
        SnapshotListItem(
            item,
            remember(navController) {
                {
                    navController.navigate(Routes.SnapshotDetail.value) {
                        this.launchSingleTop = true
                        this.restoreState = true
                    }
                }
            })
    }
}
