/*
 * Holds app-wide session settings as Ref-wrapped values that other code reads and writes, covering
 * database addresses, group identity, the QR code prefix and Bluetooth sync state. clear ends a
 * session by stopping any running sync service before dropping it, while clearDatabase resets only
 * the connection fields. getQrcodePrefix derives a dash-terminated prefix from the stored value.
 */
package com.example.comiexhibitionhelper.data.model

import com.example.comiexhibitionhelper.service.AppDatabase
import com.example.comiexhibitionhelper.service.BlueToothDatabase
import com.example.comiexhibitionhelper.service.BluetoothSyncService
import com.example.comiexhibitionhelper.service.Ref

object GlobalStore {
    val remoteDatabaseAddress: Ref<String> = Ref("")
    val remoteToken: Ref<String> = Ref("")
    val localDatabaseAddress: Ref<String> = Ref("")
    val databaseType: Ref<String> = Ref("")
    val groupName: Ref<String> = Ref("")
    val qrcodePrefix: Ref<String> = Ref("")
    val autoGenSnapshot: Ref<Boolean> = Ref(false)
    /**
     * -1 means no group is selected, and clear restores it.
     */
    val groupId: Ref<Int> = Ref(-1)

    var db: Ref<AppDatabase?> = Ref(null)
    var btdb:Ref<BlueToothDatabase?> = Ref(null)

    val enableBlueTooth :Ref<Boolean> = Ref(false)
    var printWhenCreatingTicket : Ref<Boolean> = Ref(false)
    var bluetoothSyncService: Ref<BluetoothSyncService?> = Ref(null)
    val ticketSyncBadge:Ref<Boolean> =Ref(false)

    val defaultLayout: Ref<String> = Ref("side")

    /**
     * Leaves remoteToken, autoGenSnapshot, btdb, enableBlueTooth, printWhenCreatingTicket and
     * defaultLayout unchanged.
     */
    fun clear() {
        remoteDatabaseAddress.value = ""
        localDatabaseAddress.value = ""
        qrcodePrefix.value = ""
        groupId.value = -1
        databaseType.value = ""
        groupName.value = ""
        db.value = null
        // The service is stopped before the reference is nulled, so it is not left running with
        // nothing holding it.
        bluetoothSyncService.value?.stopSyncService()
        bluetoothSyncService.value = null
        ticketSyncBadge.value=false


    }

    fun clearDatabase() {
        remoteDatabaseAddress.value = ""
        localDatabaseAddress.value = ""
        databaseType.value = ""
    }

    // NOTE the returned string, if prefix is not "", will append a "-"
    fun getQrcodePrefix(withPrefix: Boolean = true): String {
        // For example, "A" yields "A-", while an empty prefix stays "" so that no bare dash
        // appears.
        val prefix = if (qrcodePrefix.value.isEmpty()) {
            ""
        } else {
            qrcodePrefix.value + "-"
        }
        // Passing false returns "" whatever the stored prefix is.
        return if (withPrefix) {
            prefix
        } else {
            ""
        }
    }
}
