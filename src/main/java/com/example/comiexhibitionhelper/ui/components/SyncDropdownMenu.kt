/*
 * Shows a sync icon that opens a two-item menu, and each item closes the menu before it acts. The
 * Wi-Fi item calls onWifi at once. The Bluetooth item checks the permissions from
 * bluetoothPermissions, then either calls onBt at once or goes through the system permission
 * request.
 */
package com.example.comiexhibitionhelper.ui.components

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bluetooth
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import com.example.comiexhibitionhelper.service.bluetoothPermissions
import com.example.comiexhibitionhelper.service.hasBluetoothPermissions

/**
 * The sync button of the goods page: a menu of Wi-Fi and Bluetooth sync. Bluetooth asks for its
 * permissions first; [onBtDenied] runs when they are refused.
 */
@Composable
fun SyncDropdownMenu(onWifi: () -> Unit, onBt: () -> Unit, onBtDenied: () -> Unit) {
    val context = LocalContext.current
    val expanded = remember { mutableStateOf(false) }
    // The launcher is registered during composition, as the Activity Result API requires, and
    // launched later from the click handler. Its callback calls onBt only if every requested
    // permission comes back granted, and onBtDenied if any is refused. An empty result also counts
    // as granted, since all on an empty map is true.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        if (it.values.all { granted -> granted }) onBt() else onBtDenied()
    }
    Box {
        IconButton(onClick = { expanded.value = true }) {
            Icon(Icons.Filled.Sync, contentDescription = "同步")
        }
        DropdownMenu(expanded.value, { expanded.value = false }) {
            DropdownMenuItem(
                text = { Text("WiFi同步") },
                onClick = {
                    expanded.value = false
                    onWifi()
                },
                leadingIcon = { Icon(Icons.Filled.Wifi, contentDescription = null) }
            )
            // When the check passes, no system dialog appears; otherwise onBt runs only later,
            // from the launcher's callback.
            DropdownMenuItem(
                text = { Text("蓝牙同步") },
                onClick = {
                    expanded.value = false
                    if (hasBluetoothPermissions(context)) onBt()
                    else permissionLauncher.launch(bluetoothPermissions().toTypedArray())
                },
                leadingIcon = { Icon(Icons.Filled.Bluetooth, contentDescription = null) }
            )
        }
    }
}
