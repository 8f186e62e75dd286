/*
 * Lets the user edit stored settings and reach the Bluetooth, printer, order-mode and About pages.
 * Each field starts from a copy of its GlobalStore value, and edits stay local until its save
 * button or switch runs; saving writes the key through PreferencesManager inside a scope
 * coroutine. The token, the QR prefix and the two switches also update GlobalStore at once. A
 * changed group name or database type clears GlobalStore and returns to the Welcome route, whose
 * launch block reads the stored keys again.
 */
package com.example.comiexhibitionhelper.ui.pages

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.drake.net.utils.scope
import com.example.comiexhibitionhelper.data.model.AppUIContext
import com.example.comiexhibitionhelper.data.model.GlobalStore
import com.example.comiexhibitionhelper.data.static_.Routes
import com.example.comiexhibitionhelper.service.DatabaseType
import com.example.comiexhibitionhelper.service.PreferencesKeys
import com.example.comiexhibitionhelper.service.PreferencesManager
import com.example.comiexhibitionhelper.ui.components.UseMessageParams

/**
 * The stored settings no other page edits (GlobalStore holds them from the start), and the way to
 * the About, Bluetooth, printer and order-mode pages. A new group or database is opened by the Welcome page, after GlobalStore lets
 * go of the old one.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsPage(context: AppUIContext) {
    val manager = PreferencesManager(LocalContext.current)
    // remember takes each GlobalStore value only on first composition, so a later GlobalStore
    // change does not reach the field while this page stays composed.
    val groupName = remember { mutableStateOf(GlobalStore.groupName.value) }
    val dbType = remember { mutableStateOf(GlobalStore.databaseType.value) }
    val address = remember { mutableStateOf(GlobalStore.remoteDatabaseAddress.value) }
    val token = remember { mutableStateOf(GlobalStore.remoteToken.value) }
    val qrcodePrefix = remember { mutableStateOf(GlobalStore.qrcodePrefix.value) }
    val autoGenSnapshot = remember { mutableStateOf(GlobalStore.autoGenSnapshot.value) }
    val printWhenCreatingTicket = remember { mutableStateOf(GlobalStore.printWhenCreatingTicket.value) }
    // This confirmation is used only by saves that stay on this page; saves that reopen the
    // Welcome page do not show it.
    val saved = { context.useMessage(UseMessageParams("设置已保存")) }
    // A changed group or database is opened again from the Welcome page, as at a first start.
    val reopen = {
        context.controller.navigate(Routes.Welcome.value) {
            // Popping up to and including the root leaves Welcome as the only entry, so back
            // cannot return to pages built on the cleared data.
            popUpTo(0) { inclusive = true }
        }
    }

    Scaffold(
        modifier = Modifier.padding(context.outerPadding),
        topBar = { TopAppBar(title = { Text("设置") }) },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            SettingsField("社团名", groupName) {
                scope {
                    // The key follows the database type in GlobalStore, not the radio choice
                    // below. With a local database the name is also written as the database
                    // address, and the stored LocalGroupName is what the Welcome launch block
                    // reads; the local fallback then opens a database named after it. For example,
                    // saving "A" stores LocalDatabaseAddress "A" and LocalGroupName "A".
                    val key = if (GlobalStore.databaseType.value == DatabaseType.Local.value) {
                        manager.editString(PreferencesKeys.LocalDatabaseAddress.value, groupName.value)
                        PreferencesKeys.LocalGroupName
                    } else PreferencesKeys.GroupName
                    manager.editString(key.value, groupName.value)
                    // clear runs before reopen, so the Welcome page starts from an empty store and
                    // takes the new name from preferences.
                    GlobalStore.clear()
                    reopen()
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("数据库类型")
                // The radio buttons only change dbType here; nothing is stored until the switch
                // button below is tapped.
                RadioButton(dbType.value == DatabaseType.Local.value, { dbType.value = DatabaseType.Local.value })
                Text("本地")
                RadioButton(dbType.value == DatabaseType.Remote.value, { dbType.value = DatabaseType.Remote.value })
                Text("远程")
            }
            // The address field shows only while the remote choice is selected; its text stays in
            // address while hidden.
            if (dbType.value == DatabaseType.Remote.value) {
                OutlinedTextField(address.value, { address.value = it }, label = { Text("服务器地址") }, singleLine = true)
            }
            Button(onClick = {
                scope {
                    // The address is written only for a remote choice, so switching to local keeps
                    // the stored address. After clearDatabase, the Welcome launch block reads
                    // DatabaseType again and opens the matching group, or shows the form when no
                    // group name is stored for that type.
                    manager.editString(PreferencesKeys.DatabaseType.value, dbType.value)
                    if (dbType.value == DatabaseType.Remote.value) {
                        manager.editString(PreferencesKeys.RemoteDatabaseAddress.value, address.value)
                    }
                    GlobalStore.clearDatabase()
                    reopen()
                }
            }) { Text("切换数据库") }
            SettingsField("访问令牌", token) {
                scope {
                    manager.editString(PreferencesKeys.RemoteToken.value, token.value)
                    // The token and QR prefix need no reopen: GlobalStore takes the new value at
                    // once, next to the stored key.
                    GlobalStore.remoteToken.value = token.value
                    saved()
                }
            }
            SettingsField("二维码前缀", qrcodePrefix) {
                scope {
                    manager.editString(PreferencesKeys.QrcodePrefix.value, qrcodePrefix.value)
                    GlobalStore.qrcodePrefix.value = qrcodePrefix.value
                    saved()
                }
            }
            SettingsSwitch("保存单据时自动生成快照", autoGenSnapshot) {
                scope {
                    // Booleans are stored as the strings "true" or "false"; SettingsSwitch has
                    // already flipped the switch state before this runs.
                    manager.editString(PreferencesKeys.AutoGenSnapshot.value, it.toString())
                    GlobalStore.autoGenSnapshot.value = it
                }
            }
            SettingsSwitch("保存单据时打印小票", printWhenCreatingTicket) {
                scope {
                    manager.editString(PreferencesKeys.PrintWhenCreatingTicket.value, it.toString())
                    GlobalStore.printWhenCreatingTicket.value = it
                }
            }
            HorizontalDivider()
            SettingsLink("蓝牙同步", context, Routes.BlueTooth)
            SettingsLink("蓝牙打印机", context, Routes.BlueToothPrinter)
            SettingsLink("点单模式", context, Routes.OrderMode)
            SettingsLink("关于", context, Routes.About)
        }
    }
}

/**
 * A single-line text field with a save button; typing only edits state, and onSave is the only
 * path that stores it.
 */
@Composable
private fun SettingsField(label: String, state: MutableState<String>, onSave: () -> Unit) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        OutlinedTextField(
            state.value, { state.value = it },
            modifier = Modifier.weight(1f),
            label = { Text(label) },
            singleLine = true,
        )
        Button(onClick = onSave, modifier = Modifier.padding(start = 8.dp)) { Text("保存") }
    }
}

@Composable
private fun SettingsSwitch(label: String, state: MutableState<Boolean>, onChange: (Boolean) -> Unit) {
    // The row's toggleable modifier and the Switch share this lambda, so tapping either one flips
    // state first and then calls onChange with the new value.
    val toggle = { value: Boolean -> state.value = value; onChange(value) }
    ListItem(
        modifier = Modifier.toggleable(state.value, onValueChange = toggle),
        headlineContent = { Text(label) },
        trailingContent = { Switch(state.value, toggle) },
    )
}

/**
 * Navigates to route on top of the Settings entry; the target page comes back with popBackStack,
 * as AboutPage does.
 */
@Composable
private fun SettingsLink(label: String, context: AppUIContext, route: Routes) {
    ListItem(
        modifier = Modifier.clickable { context.controller.navigate(route.value) },
        headlineContent = { Text(label) },
        trailingContent = { Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null) },
    )
}
