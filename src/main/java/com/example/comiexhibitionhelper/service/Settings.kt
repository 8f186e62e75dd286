package com.example.comiexhibitionhelper.service

import android.content.Context
import com.example.comiexhibitionhelper.data.model.GlobalStore

/**
 * Loads the settings the data layer cannot work without into GlobalStore: the database type, its
 * address and token, and the group. Settings never stored leave the GlobalStore values as they are.
 */
suspend fun checkRequiredSettings(manager: PreferencesManager) {
    manager.getString(PreferencesKeys.DatabaseType.value)?.let { GlobalStore.databaseType.value = it }
    manager.getString(PreferencesKeys.RemoteDatabaseAddress.value)?.let { GlobalStore.remoteDatabaseAddress.value = it }
    manager.getString(PreferencesKeys.RemoteToken.value)?.let { GlobalStore.remoteToken.value = it }
    manager.getString(PreferencesKeys.LocalDatabaseAddress.value)?.let { GlobalStore.localDatabaseAddress.value = it }
    val groupName = if (GlobalStore.databaseType.value == DatabaseType.Local.value) {
        manager.getString(PreferencesKeys.LocalGroupName.value)
    } else {
        manager.getString(PreferencesKeys.GroupName.value)
    }
    groupName?.let { GlobalStore.groupName.value = it }
}

/**
 * Loads the settings that have a default into GlobalStore: QR prefix, automatic snapshots,
 * Bluetooth, printing when a ticket is made, and the sale screen's layout.
 */
suspend fun initOptionalSettings(context: Context) {
    val manager = PreferencesManager(context)
    GlobalStore.qrcodePrefix.value = manager.getString(PreferencesKeys.QrcodePrefix.value) ?: ""
    GlobalStore.autoGenSnapshot.value = manager.getString(PreferencesKeys.AutoGenSnapshot.value) == "true"
    GlobalStore.enableBlueTooth.value = manager.getString(PreferencesKeys.EnableBlueTooth.value) == "true"
    GlobalStore.printWhenCreatingTicket.value =
        manager.getString(PreferencesKeys.PrintWhenCreatingTicket.value) == "true"
    manager.getString(PreferencesKeys.SwitchLayout.value)?.let { GlobalStore.defaultLayout.value = it }
}
