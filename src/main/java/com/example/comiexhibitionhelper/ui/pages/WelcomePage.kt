/*
 * Builds the welcome screen, which loads saved settings and then shows a form for a group name and
 * a local or remote database. welcomeForm owns the form's state holders and the getGroupName,
 * setGroupName and launch callbacks, and returns them bundled for WelcomePage to destructure. Each
 * action that may use the network passes smartRequest a request and a fallback built from the same
 * inputs. WelcomePage runs launch whenever the navigation destination becomes the Welcome route.
 * While loading is true it shows a progress bar with retry and skip buttons; otherwise it shows
 * the form, whose save button stores the choices and moves on to order mode or tickets.
 */
package com.example.comiexhibitionhelper.ui.pages

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.drake.net.utils.scope
import com.example.comiexhibitionhelper.data.model.AppUIContext
import com.example.comiexhibitionhelper.data.model.GlobalStore
import com.example.comiexhibitionhelper.data.static_.Routes
import com.example.comiexhibitionhelper.service.DatabaseType
import com.example.comiexhibitionhelper.service.PreferencesKeys
import com.example.comiexhibitionhelper.service.PreferencesManager
import com.example.comiexhibitionhelper.service.smartRequest

@Composable
fun welcomeForm(
    toTickets: () -> Unit,

    ): WelcomeFormReturn {
    // groupName and loading use rememberSaveable, so they survive activity recreation; the other
    // holders use remember and go back to their defaults then.
    val groupName = rememberSaveable { mutableStateOf("") }
    // Holds the raw DatabaseType value, not the enum, which is why the radio buttons below compare
    // against .value; it starts as local.
    val dbType = remember { mutableStateOf(DatabaseType.Local.value) }
    val serverUrl = remember { mutableStateOf("http://10.0.2.2:3000/") }
    val qrcodePrefix = remember { mutableStateOf("") }
    val tempGroupName = remember { mutableStateOf("") }
    // Starts true, so the first frame shows the progress UI until something sets it false, for
    // example the skip button.
    val loading = rememberSaveable { mutableStateOf(true) }
    val ctx  = LocalContext.current
    val manager = PreferencesManager(ctx)

    // The remember keys are MutableState holders, which keep their identity across recompositions.
    // The lambda is therefore rebuilt only when a holder changes, not when its value does, and it
    // reads the current values when it runs.
    val getGroupName = remember (loading){
        { name: String, context: Context?, onSuccess: (String) -> Unit ->
            smartRequest(
                welcomeFormGroupNameRequest(
                    onSuccess, loading, name),
                welcomeFormGroupNameFallback(
                    context, tempGroupName, name, onSuccess),
            )
        }
    }

    // Follows the same pattern as getGroupName. The request side receives getGroupName, while the
    // fallback side receives dbType instead; both get the name holder, onSuccess and loading.
    val setGroupName = remember( getGroupName,manager,groupName,loading){
        { tempGroupName: String, onSuccess: () -> Unit ->
            smartRequest(
                welcomeFormSetGroupNameRequest(
                    getGroupName,tempGroupName, manager, groupName, onSuccess, loading  ),
                welcomeFormSetGroupNameFallback(
                    manager, dbType, tempGroupName,groupName,  onSuccess, loading  ),
            )
        }
    }

    // The explicit (Context) -> Unit type lets WelcomePage call launch from both the destination
    // listener and the retry button. The settings load opens its own scope inside
    // welcomeFormInitSettings, and the launch block runs in a second, separate scope block.
    val launch: (Context) -> Unit = remember( manager,groupName,getGroupName,toTickets,loading  ){
        { context: Context ->
            welcomeFormInitSettings(manager)
            scope{
                welcomeFormLaunchBlock(
                    manager,groupName, dbType, serverUrl, qrcodePrefix, tempGroupName,
                    getGroupName, context, loading, toTickets,
                )
            }
        }
    }

    return WelcomeFormReturn(
        groupName = groupName,
        setGroupName = setGroupName,
        loading = loading,
        dbType = dbType,
        serverUrl = serverUrl,
        qrcodePrefix = qrcodePrefix,
        tempGroupName = tempGroupName,
        launch = launch
    )
}

/**
 * Copies two saved preferences into GlobalStore. The prefix becomes an empty string when it is
 * absent. The snapshot flag is stored as text and becomes true only for exactly "true", so null or
 * any other text gives false.
 */
private fun welcomeFormInitSettings(
    manager: PreferencesManager,
){
    scope {
        GlobalStore.qrcodePrefix.value = manager.getString(PreferencesKeys.QrcodePrefix.value) ?: ""
        GlobalStore.autoGenSnapshot.value =
            manager.getString(PreferencesKeys.AutoGenSnapshot.value) == "true"
    }
}

@Composable
fun WelcomePage(ctx: AppUIContext, toTickets: () -> Unit = {}) {
    val context = LocalContext.current
    val manager = PreferencesManager(context)

    // Picks the next screen from the OrderModeEnabled preference. The preference is read inside
    // scope and counts as false when unset.
    val onToTickets: () -> Unit = remember( manager, ctx, toTickets){
        {
            scope {
                // 检查是否为订票模式
                val isOrderMode = manager.getBoolean(PreferencesKeys.OrderModeEnabled.value, false)
                
                if (isOrderMode) {
                    // popUpTo the same route, not inclusive, drops whatever sits above an existing
                    // entry for that route. launchSingleTop stops a second copy from being pushed,
                    // and restoreState brings back state saved earlier for that destination, if
                    // any.
                    ctx.controller.navigate(Routes.OrderModeMain.value) {
                        popUpTo(Routes.OrderModeMain.value) { inclusive = false }
                        launchSingleTop = true
                        restoreState = true
                    }
                } else {
                    ctx.controller.navigate(Routes.Tickets.value) {
                        popUpTo(Routes.Tickets.value) { inclusive = false }
                        launchSingleTop = true
                        restoreState = true
                    }

                    // The caller's toTickets callback runs only on this branch; order mode
                    // navigates without it.
                    toTickets()
                }
            }
        }
    }

    // Destructuring binds by position, so these names must follow the component order of
    // WelcomeFormReturn. The launch callback receives onToTickets as its toTickets.
    val
            (
        groupName,
        setGroupName,
        loading,
        dbType,
        serverUrl,
        qrcodePrefix,
        tempGroupName,
        launch,
    ) = welcomeForm(onToTickets)

    DisposableEffect(Unit) {
        // Registered while this page is composed, and removed when it leaves. NavController calls
        // a new listener right away with the current destination, so launch runs once each time
        // the page shows.
        val listener = NavController.OnDestinationChangedListener { _, destination, _ ->
            if (destination.route == Routes.Welcome.value) {
                launch(context)
            }
        }
        ctx.controller.addOnDestinationChangedListener(listener)
        onDispose { ctx.controller.removeOnDestinationChangedListener(listener) }
    }

    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        // When loading is true, the page shows progress with retry and skip; when it is false, it
        // shows the settings form.
        if (loading.value) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally
            ) { 
                LinearProgressIndicator()
                Row {
                    // Retry calls launch again with the same context, which reloads the saved
                    // settings and starts the launch block again.
                    val reload = remember(launch,context) { { launch(context) } }
                    Button(
                        onClick = reload,
                        modifier = Modifier
                            .width(120.dp)
                            .padding(top = 12.dp, end = 6.dp),
                        shape = RoundedCornerShape(4.dp)
                    ) { Text("网络不通 重试") }
                    // Skip only clears loading, which switches this Box over to the form.
                    val skip =remember(loading) { { loading.value = false } }


                    Button(
                        onClick = skip,
                        modifier = Modifier
                            .width(120.dp)
                            .padding(top = 12.dp),
                        shape = RoundedCornerShape(4.dp)
                    ) { Text("跳过等待") }
                }
            }
        } else {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center
            ){
                Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("还没有设置社团，请先设置一个社团名")
                    // Typing writes straight into groupName, the same holder that setGroupName and
                    // the save flow receive.
                    val onChange = remember(groupName) { { v: String -> groupName.value = v } }
                    OutlinedTextField(
                        value = groupName.value,
                        onValueChange = onChange,
                        label = { Text("社团名") },
                        singleLine = true
                    )
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("数据库类型")
                        val onLocal  = remember(dbType) { { dbType.value = DatabaseType.Local.value } }
                        RadioButton(selected = dbType.value == DatabaseType.Local.value,
                            onClick = onLocal)
                        Text("本地")
                        val onRemote = remember(dbType) { { dbType.value = DatabaseType.Remote.value} }
                        RadioButton(selected = dbType.value == DatabaseType.Remote.value,
                            onClick = onRemote)
                        Text("远程")
                    }
                    // Remote mode asks for a server address and a QR code prefix. Local mode
                    // instead takes a name into tempGroupName.
                    if (dbType.value == DatabaseType.Remote.value) {
                        Column (horizontalAlignment = Alignment.Start){
                            val onUrlChange = remember(serverUrl) { { v: String -> serverUrl.value = v } }
                            OutlinedTextField(
                                value = serverUrl.value,
                                onValueChange = onUrlChange,
                                label = { Text("服务器地址") },
                                singleLine = true
                            )
                            val onPrefixChange = remember(qrcodePrefix) { { v: String -> qrcodePrefix.value = v } }
                            OutlinedTextField(
                                value = qrcodePrefix.value,
                                onValueChange = onPrefixChange,
                                label = { Text("二维码前缀") },
                                singleLine = true
                            )
                        }
                    } else {
                        val onTempChange = remember(tempGroupName) { { v: String -> tempGroupName.value = v } }
                        OutlinedTextField(
                            value = tempGroupName.value,
                            onValueChange = onTempChange,
                            label = { Text("社团名") },
                            singleLine = true
                        )
                    }
                    // The keys are holders, callbacks and the context, so the lambda is not
                    // rebuilt when only field values change.
                    val onSaveSettings: () -> Unit =
                        remember(dbType,serverUrl,qrcodePrefix,tempGroupName, manager, setGroupName, groupName, onToTickets,context) { {
                            // The chosen type is written to GlobalStore before smartRequest is
                            // called, so anything reading GlobalStore.databaseType during that
                            // call sees the new choice. The request side gets serverUrl and
                            // qrcodePrefix, the fallback side gets context and tempGroupName, and
                            // both share manager, setGroupName, groupName and onToTickets.
                            GlobalStore.databaseType.value = dbType.value
                            smartRequest(
                                welcomePageSaveRequest(
                                    serverUrl, qrcodePrefix, manager, setGroupName, groupName, onToTickets,
                                ),
                                welcomePageSaveFallback(
                                    context,tempGroupName, manager,setGroupName, groupName, onToTickets,),
                            )
                            // Saving the database type to preferences runs in its own scope,
                            // started after smartRequest returns.
                            scope {
                                welcomePageSaveDatabaseType(manager,dbType)
                            }

                        } }
                    Button(
                        onClick = onSaveSettings,
                        modifier = Modifier
                            .width(120.dp)
                            .padding(top = 12.dp),
                        shape = RoundedCornerShape(4.dp)
                    ) { Text("保存") }
                }
            }
        }
    }
}
