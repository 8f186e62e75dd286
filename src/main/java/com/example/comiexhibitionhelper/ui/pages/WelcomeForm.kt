package com.example.comiexhibitionhelper.ui.pages

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.drake.net.Get
import com.drake.net.Post
import com.drake.net.netJson
import com.drake.net.scope.AndroidScope
import com.example.comiexhibitionhelper.data.model.GlobalStore
import com.example.comiexhibitionhelper.data.model.Group
import com.example.comiexhibitionhelper.service.DatabaseType
import com.example.comiexhibitionhelper.service.PreferencesKeys
import com.example.comiexhibitionhelper.service.PreferencesManager
import com.example.comiexhibitionhelper.service.connectLocalDatabase
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The Welcome form's state and actions. Destructured by position in WelcomePage: keep the order.
 */
data class WelcomeFormReturn(
    val groupName: MutableState<String>,
    val setGroupName: (String, () -> Unit) -> AndroidScope,
    val loading: MutableState<Boolean>,
    val dbType: MutableState<String>,
    val serverUrl: MutableState<String>,
    val qrcodePrefix: MutableState<String>,
    val tempGroupName: MutableState<String>,
    val launch: (Context) -> Unit,
)

/** A local database holds one group; its id is 1. */
private const val LOCAL_GROUP_ID = 1

/**
 * At start: with stored settings, opens the stored group and goes on to [toTickets]; with none,
 * shows the form (loading false). A server that does not answer leaves the loading view, with its
 * retry and skip buttons.
 */
suspend fun welcomeFormLaunchBlock(
    manager: PreferencesManager,
    groupName: MutableState<String>,
    dbType: MutableState<String>,
    serverUrl: MutableState<String>,
    qrcodePrefix: MutableState<String>,
    tempGroupName: MutableState<String>,
    getGroupName: (String, Context?, (String) -> Unit) -> AndroidScope,
    context: Context,
    loading: MutableState<Boolean>,
    toTickets: () -> Unit,
) {
    val type = manager.getString(PreferencesKeys.DatabaseType.value)
    val name = when (type) {
        DatabaseType.Remote.value -> {
            serverUrl.value = manager.getString(PreferencesKeys.RemoteDatabaseAddress.value) ?: serverUrl.value
            qrcodePrefix.value = manager.getString(PreferencesKeys.QrcodePrefix.value) ?: ""
            GlobalStore.remoteDatabaseAddress.value = serverUrl.value
            GlobalStore.remoteToken.value = manager.getString(PreferencesKeys.RemoteToken.value) ?: ""
            manager.getString(PreferencesKeys.GroupName.value)
        }
        DatabaseType.Local.value -> manager.getString(PreferencesKeys.LocalGroupName.value)
        else -> null
    }
    if (type == null || name.isNullOrEmpty()) {
        loading.value = false
        return
    }
    dbType.value = type
    GlobalStore.databaseType.value = type
    groupName.value = name
    tempGroupName.value = name
    getGroupName(name, context) { toTickets() }
}

/** Remote: finds the group on the server; an unknown name shows the form. */
fun welcomeFormGroupNameRequest(
    onSuccess: (String) -> Unit,
    loading: MutableState<Boolean>,
    name: String,
): suspend CoroutineScope.() -> Unit = {
    val group = Get<List<Group>>("groups").await().find { it.name == name }
    loading.value = false
    if (group != null) {
        GlobalStore.groupId.value = group.id
        GlobalStore.groupName.value = group.name
        onSuccess(group.name)
    }
}

/** Local: opens the group's database, named after it. */
fun welcomeFormGroupNameFallback(
    context: Context?,
    tempGroupName: MutableState<String>,
    name: String,
    onSuccess: (String) -> Unit,
): suspend CoroutineScope.() -> Unit = {
    if (GlobalStore.db.value == null || GlobalStore.localDatabaseAddress.value != name) {
        connectLocalDatabase(context!!, name)
    }
    tempGroupName.value = name
    GlobalStore.localDatabaseAddress.value = name
    GlobalStore.groupId.value = LOCAL_GROUP_ID
    GlobalStore.groupName.value = name
    onSuccess(name)
}

/** Remote: creates the group on the server (or finds it when it exists) and stores its name. */
fun welcomeFormSetGroupNameRequest(
    getGroupName: (String, Context?, (String) -> Unit) -> AndroidScope,
    tempGroupName: String,
    manager: PreferencesManager,
    groupName: MutableState<String>,
    onSuccess: () -> Unit,
    loading: MutableState<Boolean>,
): suspend CoroutineScope.() -> Unit = {
    loading.value = true
    Post<Group>("groups") {
        body = netJson.encodeToString(buildJsonObject { put("name", tempGroupName) })
            .toRequestBody("application/json; charset=utf-8".toMediaType())
    }.await()
    manager.editString(PreferencesKeys.GroupName.value, tempGroupName)
    groupName.value = tempGroupName
    getGroupName(tempGroupName, manager.context) { onSuccess() }
}

/** Local: stores the group, whose name is also its database's, and opens that database. */
fun welcomeFormSetGroupNameFallback(
    manager: PreferencesManager,
    dbType: MutableState<String>,
    tempGroupName: String,
    groupName: MutableState<String>,
    onSuccess: () -> Unit,
    loading: MutableState<Boolean>,
): suspend CoroutineScope.() -> Unit = {
    manager.editString(PreferencesKeys.DatabaseType.value, dbType.value)
    manager.editString(PreferencesKeys.LocalGroupName.value, tempGroupName)
    manager.editString(PreferencesKeys.LocalDatabaseAddress.value, tempGroupName)
    groupName.value = tempGroupName
    connectLocalDatabase(manager.context, tempGroupName)
    GlobalStore.localDatabaseAddress.value = tempGroupName
    GlobalStore.groupId.value = LOCAL_GROUP_ID
    GlobalStore.groupName.value = tempGroupName
    loading.value = false
    onSuccess()
}

/** Remote save: stores the server and QR prefix, then sets the group. */
fun welcomePageSaveRequest(
    serverUrl: MutableState<String>,
    qrcodePrefix: MutableState<String>,
    manager: PreferencesManager,
    setGroupName: (String, () -> Unit) -> AndroidScope,
    groupName: MutableState<String>,
    onToTickets: () -> Unit,
): suspend CoroutineScope.() -> Unit = {
    if (checkGroupName(manager.context, groupName.value)) {
        manager.editString(PreferencesKeys.RemoteDatabaseAddress.value, serverUrl.value)
        manager.editString(PreferencesKeys.QrcodePrefix.value, qrcodePrefix.value)
        GlobalStore.remoteDatabaseAddress.value = serverUrl.value
        GlobalStore.qrcodePrefix.value = qrcodePrefix.value
        setGroupName(groupName.value) { onToTickets() }
    }
}

/** Local save: the group is the local field's name, or the top field's when that one is empty. */
fun welcomePageSaveFallback(
    context: Context,
    tempGroupName: MutableState<String>,
    manager: PreferencesManager,
    setGroupName: (String, () -> Unit) -> AndroidScope,
    groupName: MutableState<String>,
    onToTickets: () -> Unit,
): suspend CoroutineScope.() -> Unit = {
    val name = tempGroupName.value.ifBlank { groupName.value }.trim()
    if (checkGroupName(context, name)) {
        setGroupName(name) { onToTickets() }
    }
}

suspend fun welcomePageSaveDatabaseType(manager: PreferencesManager, dbType: MutableState<String>) {
    manager.editString(PreferencesKeys.DatabaseType.value, dbType.value)
}

/** A group needs a name; an empty one is refused with a toast. */
private fun checkGroupName(context: Context, name: String): Boolean {
    if (name.isBlank()) Toast.makeText(context, "社团名不能为空", Toast.LENGTH_SHORT).show()
    return name.isNotBlank()
}
