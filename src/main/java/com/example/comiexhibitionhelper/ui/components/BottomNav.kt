/*
 * Builds the app's bottom navigation bar. BottomNav reads the current back-stack route to decide
 * which of its five fixed destinations is highlighted, and renders one NavButton for each. Each
 * NavButton navigates with state saving and restoring, so every tab keeps its own back stack.
 * Badges come from two places: a new-version flag from SettingsVM, which applies only to the
 * Settings button, and a ticket-sync flag from GlobalStore. BottomNav copies that sync flag into
 * local Compose state and passes it to the Statistics button.
 */
package com.example.comiexhibitionhelper.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ContentPasteSearch
import androidx.compose.material.icons.outlined.PhotoCamera
import androidx.compose.material.icons.outlined.PostAdd
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.ShoppingBasket
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgeDefaults
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.BottomAppBar
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import androidx.navigation.compose.currentBackStackEntryAsState
import com.example.comiexhibitionhelper.data.model.GlobalStore
import com.example.comiexhibitionhelper.data.model.SettingsVM
import com.example.comiexhibitionhelper.data.static_.Routes
import com.example.comiexhibitionhelper.service.watch
import kotlinx.coroutines.launch

@Composable
fun NavButton(
    navController: NavHostController,
    name: String,
    route: Routes,
    selected: Boolean,
    icon: ImageVector,
    badge: Boolean = false
) {
    // viewModel resolves from the nearest ViewModelStoreOwner, so every button shares one
    // SettingsVM instance with the other screens under that owner.
    val settingsVM = viewModel<SettingsVM>()
    val newVersion = settingsVM.newVersion.collectAsState()
    // Example: for Settings with newVersion true, the dot shows even when badge is false. For any
    // route, badge true shows the dot.
    val showBadge = (route == Routes.Settings && newVersion.value) || badge

    Column(
        modifier = Modifier.fillMaxHeight(),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The dot is red only when the caller's badge flag is set on Statistics. A Settings dot
        // caused by a new version uses the default badge color.
        BadgedBox(
            badge = {
                if (showBadge) Badge(
                    modifier = Modifier
                        .size(10.dp)
                        .offset(x = -10.dp, y = 12.dp),
                    containerColor = if (badge && route == Routes.Statistics) Color.Red else BadgeDefaults.containerColor
                ) {}
            },
        ) {
            // Keyed on navController and route, so the click lambda is rebuilt only when one of
            // them changes.
            val navigateAction = remember(navController, route) {
                {
                    navController.navigate(route.value) {
                        // Pops everything above the start destination and saves that state, so
                        // restoreState can bring a tab's stack back when the user returns to it.
                        popUpTo(navController.graph.findStartDestination().id) {
                            saveState = true
                        }
                        // Tapping the tab that is already on top does not push a duplicate
                        // destination.
                        launchSingleTop = true
                        restoreState = true
                    }
                }
            }
            IconButton(
                onClick = navigateAction,
                colors = IconButtonDefaults.iconButtonColors(
                    containerColor = if (selected) MaterialTheme.colorScheme.primary else Color.LightGray,
                    contentColor = if (selected) Color.White else Color.Black
                )
            ) {
                Icon(
                    imageVector = icon,
                    contentDescription = null
                )
            }
        }

        Text(
            text = name,
            fontSize = 3.em
        )
    }
}

@Composable
fun BottomNav(
    navController: NavHostController,
) {
    // The route is null until the back stack has an entry. In that case isSelected is false for
    // every button.
    val route = navController.currentBackStackEntryAsState().value?.destination?.route
    val isSelected = remember(route) { { it: Routes -> route == it.value } }

    val scope = rememberCoroutineScope()
    // Seeded from the current global value, so the first frame is correct before watch reports any
    // change.
    val ticketSyncBadge = remember { mutableStateOf(GlobalStore.ticketSyncBadge.value) }
    // Mirror the global ticket-sync badge into local state while this bar is composed
    DisposableEffect(Unit) {
        // Only the new value is used. The write goes through the remembered composition scope,
        // which recomposes the bar with the new badge flag.
        val off = watch(GlobalStore.ticketSyncBadge) { new, _ ->
            scope.launch {
                ticketSyncBadge.value = new
            }
        }
        // Calling the function returned by watch ends the subscription when the bar leaves
        // composition, so the callback no longer runs afterwards.
        onDispose {
            off()
        }
    }

    BottomAppBar {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight()
                .padding(horizontal = 8.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            NavButton(navController, "新单据", Routes.Tickets, isSelected(Routes.Tickets), Icons.Outlined.PostAdd)
            // Statistics is the only button that receives the ticket-sync badge. The other buttons
            // use the default of false.
            NavButton(
                navController,
                "对账",
                Routes.Statistics,
                isSelected(Routes.Statistics),
                Icons.Outlined.ContentPasteSearch,
                ticketSyncBadge.value
            )
            NavButton(navController, "快照", Routes.Snapshot, isSelected(Routes.Snapshot), Icons.Outlined.PhotoCamera)
            NavButton(navController, "商品", Routes.Goods, isSelected(Routes.Goods), Icons.Outlined.ShoppingBasket)
            NavButton(navController, "设置", Routes.Settings, isSelected(Routes.Settings), Icons.Outlined.Settings)
        }
    }
}
