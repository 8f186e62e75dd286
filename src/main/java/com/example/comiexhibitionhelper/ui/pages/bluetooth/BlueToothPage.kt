/*
 * Renders a settings page where the user turns Bluetooth communication on and then picks among the
 * phone's already bonded devices. Turning the switch on goes through requestPermission. That
 * either calls back at once when the needed permissions are held or opens the system permission
 * dialog. The grant callback sets and saves the enabled flag and loads the bonded list through
 * getPairedDevices. Page state lives in three remembered MutableStates (switch value, bonded list,
 * selection), which getPairedDevices and selectDevice write directly. The selection is matched by
 * device address and persisted as an address list through PreferencesManager.
 */
package com.example.comiexhibitionhelper.ui.pages.bluetooth

import android.Manifest.permission
import android.annotation.SuppressLint
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MaterialTheme.typography
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.navigation.compose.rememberNavController
import com.drake.net.utils.scope
import com.example.comiexhibitionhelper.data.model.AppUIContext
import com.example.comiexhibitionhelper.data.model.GlobalStore
import com.example.comiexhibitionhelper.service.PreferencesKeys
import com.example.comiexhibitionhelper.service.PreferencesManager
import com.example.comiexhibitionhelper.service.smartTheme
import kotlinx.coroutines.launch

/**
 * 是否已获得蓝牙功能所需的权限
 */
fun checkPermission(context: Context): Boolean {
    // On API 31 and above, Bluetooth access depends on the runtime BLUETOOTH_CONNECT and
    // BLUETOOTH_SCAN permissions, and both must be granted. For example, connect granted with scan
    // denied returns false.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        val hasBluetoothConnect =
            context.checkSelfPermission(permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
        val hasBluetoothScan =
            context.checkSelfPermission(permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED
        hasBluetoothConnect && hasBluetoothScan
    } else {
        // Below API 31 only fine location is checked, since Bluetooth scanning there is tied to
        // location access.
        ContextCompat.checkSelfPermission(
            context, permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
    }
}


/**
 * 获取当前设备已配对的蓝牙设备
 */
@SuppressLint("MissingPermission")
private fun getPairedDevices(
    context: Context,
    pairedListState: MutableState<List<PairedBluetoothDevice>>,
    preferencesManager: PreferencesManager,
    selectedDevices: MutableState<List<PairedBluetoothDevice>>
) {
    // Any exception thrown while getting the adapter or reading its bonded devices is caught below
    // and leaves the list empty. One such case is a SecurityException from a missing permission.
    try {
        val bluetoothAdapter =
            (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        // With the radio off, the list is cleared and the saved selection is not restored, so
        // selectedDevices keeps whatever it already held.
        if (!bluetoothAdapter.isEnabled) {
            pairedListState.value = emptyList()
            return
        }

        // bondedDevices only holds devices already paired in system settings; no discovery scan
        // happens here.
        val pairedDevices = bluetoothAdapter.bondedDevices

        // Every device starts unselected, and a null name becomes the "未知设备" label before sorting.
        // sortedBy is stable, so two devices with the same name keep their bondedDevices order.
        val deviceList = pairedDevices.map { device ->
            PairedBluetoothDevice(
                name = device.name ?: "未知设备",
                address = device.address,
                isSelected = false
            )
        }.sortedBy { it.name }
        // The unselected list is published before the saved selection is read, so rows can briefly
        // show as unselected until the coroutine below updates them.
        pairedListState.value = deviceList
        // The saved selection is read inside a coroutine started with scope. It can therefore
        // finish after this function has returned.
        scope {
            // 加载已选择的设备
            val savedDevices = preferencesManager.getSelectedBluetoothDevices()
            // When nothing is saved, selectedDevices is left untouched, so a selection already
            // held in memory survives a reload.
            if (savedDevices.isNotEmpty()) {
                // 恢复选择的设备
                selectedDevices.value = deviceList.filter {
                    // Saved addresses that are no longer bonded just drop out. For example, saved
                    // [A, B] with only A bonded selects A alone, and B stays in preferences.
                    savedDevices.contains(it.address)
                }

                // 更新UI状态
                pairedListState.value = deviceList.map { device ->
                    device.copy(isSelected = savedDevices.contains(device.address))
                }
            }
        }
    } catch (e: Exception) {
        // On failure the list is emptied, which makes the page show its "no paired devices" card.
        Log.e("BlueToothPage", "获取已配对设备失败", e)
        pairedListState.value = emptyList()
    }
}

/**
 * Returns a lambda the page calls when the switch is turned on. The launcher is registered through
 * rememberLauncherForActivityResult during composition, so this function has to run on every
 * composition and not inside a click handler.
 */
@Composable
private fun requestPermission(
    onPermissionGranted: () -> Unit
): () -> Unit {
    val context = LocalContext.current
    // Below API 31 only the two location permissions are requested. From API 31, scan, advertise
    // and connect are added to them.
    val blueToothPermissions = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
        arrayOf(
            permission.ACCESS_FINE_LOCATION, permission.ACCESS_COARSE_LOCATION
        )
    } else {
        arrayOf(
            permission.ACCESS_FINE_LOCATION,
            permission.ACCESS_COARSE_LOCATION,
            permission.BLUETOOTH_SCAN,
            permission.BLUETOOTH_ADVERTISE,
            permission.BLUETOOTH_CONNECT
        )
    }
    //获取权限
    val requestPermissionResult = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestMultiplePermissions()
    ) { permissionResult ->
        // 检查所有权限是否都被授予
        val allPermissionsGranted = permissionResult.all { it.value }
        // The grant path needs every requested permission, including location and, on API 31 and
        // above, BLUETOOTH_ADVERTISE. The pre-check below only needs connect and scan. An empty
        // result map also passes, because all() is true on an empty map.
        if (allPermissionsGranted) {
            // The dialog path reaches the same callback as the already-granted path below, so
            // either way the page ends up enabled and loads the device list.
            onPermissionGranted()
        } else {
            Log.w("bluetooth", "蓝牙相关权限获取失败")
        }
    }
    // The returned lambda captures the launcher, context and callback, which are passed as
    // remember keys so it is rebuilt whenever they change.
    return remember(context, onPermissionGranted, requestPermissionResult, blueToothPermissions) {
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // 检查蓝牙连接与扫描权限是否已授予
                val hasBluetoothConnect = ContextCompat.checkSelfPermission(
                    context, permission.BLUETOOTH_CONNECT
                ) == PackageManager.PERMISSION_GRANTED
                val hasBluetoothScan = ContextCompat.checkSelfPermission(
                    context, permission.BLUETOOTH_SCAN
                ) == PackageManager.PERMISSION_GRANTED

                // When connect and scan are both held, no dialog is shown, even if location has
                // not been granted.
                if (hasBluetoothConnect && hasBluetoothScan) {
                    onPermissionGranted()
                } else {
                    // 请求蓝牙权限
                    requestPermissionResult.launch(blueToothPermissions)
                }
            } else {
                // 检查位置权限是否已授予（在 API 31 以下，蓝牙权限与位置权限绑定）
                val hasFineLocation = ContextCompat.checkSelfPermission(
                    context, permission.ACCESS_FINE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED
                // Below API 31 fine location alone decides whether the dialog is skipped, though
                // the request itself asks for both location permissions.
                if (hasFineLocation) {
                    onPermissionGranted()
                } else {
                    // 请求蓝牙权限
                    requestPermissionResult.launch(blueToothPermissions)
                }
            }
        }
    }
}

/**
 * Of pageContext only outerPadding is read, for the bottom padding of the last row. The default
 * builds its own nav controller so the page can be composed without a caller supplying one.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BlueToothPage(
    pageContext: AppUIContext = AppUIContext(
        controller = rememberNavController(),
        outerPadding = PaddingValues(),
    )
) {
    val context = LocalContext.current
    // The same manager is passed to every helper that reads or writes the saved enabled flag and
    // device selection.
    val preferencesManager = PreferencesManager(context)
    // The global flag is copied once when this state is first remembered. Changes to
    // GlobalStore.enableBlueTooth made elsewhere afterwards are not picked up by this state.
    val enableBlueKit = remember { mutableStateOf(GlobalStore.enableBlueTooth.value) }
    // Holds every bonded device with an isSelected flag. The rows read their switch state from
    // selectedDevices and not from this flag.
    val pairedListState = remember { mutableStateOf<List<PairedBluetoothDevice>>(emptyList()) }
    // Holds the selected devices in the order they were picked. Matching against the bonded list
    // is always done by address.
    val selectedDevices = remember { mutableStateOf<List<PairedBluetoothDevice>>(emptyList()) }

    // 处理蓝牙开关变化
    val onBlueToothSwitch = remember(preferencesManager) {
        { checked: Boolean ->
            enableBlueKit.value = checked
            // The global flag changes at once, while the preference write happens later in a
            // coroutine, so the in-memory value can be ahead of the saved one.
            GlobalStore.enableBlueTooth.value = checked
            scope {
                handleBlueToothEnableSwitch(preferencesManager, checked)
            }
        }
    }

    // 处理权限获取完成后的逻辑
    val onBlueToothPermissionGranted = remember(onBlueToothSwitch, context, preferencesManager) {
        {
            // Switching on also changes enableBlueKit, which restarts the effect keyed on it. The
            // device list can therefore be fetched twice for one grant.
            onBlueToothSwitch(true)
            // Loads the bonded list straight after the switch turns on, using the permissions that
            // were just confirmed.
            getPairedDevices(context, pairedListState, preferencesManager, selectedDevices)
        }
    }

    // 获取蓝牙权限
    val requestBlueToothPermission = requestPermission(onBlueToothPermissionGranted)


    // 初始化时获取已配对设备
    LaunchedEffect(Unit) {
        // Runs once on entry and only checks permissions, not the switch. The list can load while
        // the switch is off, but it stays hidden until the page is enabled.
        if (checkPermission(context)) {
            getPairedDevices(context, pairedListState, preferencesManager, selectedDevices)
        }
    }

    // Re-runs on every switch change. Turning off does nothing here; clearing happens in the
    // switch handler.
    LaunchedEffect(enableBlueKit.value) {
        if (enableBlueKit.value && checkPermission(context)) {
            getPairedDevices(context, pairedListState, preferencesManager, selectedDevices)
        }
    }

    Scaffold { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight()
                .padding(horizontal = 24.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Adds the Scaffold's top inset as space, because innerPadding is not applied to the
            // Column itself.
            Spacer(Modifier.padding(top = innerPadding.calculateTopPadding()))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // 蓝牙行
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "启用蓝牙通信",
                        fontWeight = FontWeight.Medium,
                        style = typography.titleMedium,
                    )
                    Spacer(Modifier.size(8.dp))
                    // A persistent tooltip stays up until dismissed. show() suspends, which is why
                    // the click launches it in a coroutine from this remembered scope.
                    val state = rememberTooltipState(isPersistent = true)
                    val scope = rememberCoroutineScope()
                    // 提示
                    TooltipBox(
                        positionProvider = TooltipDefaults.rememberPlainTooltipPositionProvider(),
                        tooltip = { PlainTooltip { Text("点击底部的按钮，选择要启用蓝牙功能的车厢") } },
                        state = state,
                        enableUserInput = true
                    ) {
                        IconButton(onClick = {
                            scope.launch { state.show() }
                        }, modifier = Modifier.size(24.dp)) {
                            Icon(
                                Icons.Filled.Info, "info icon"
                            )
                        }
                    }
                }
                // 开关
                Switch(
                    checked = enableBlueKit.value,
                    onCheckedChange = { checked ->
                        if (checked) {
                            // 请求所需权限
                            requestBlueToothPermission()
                        } else {
                            // Turning off needs no permission: it saves false and clears both
                            // lists. Turning on only starts the permission request above, so the
                            // switch stays off unless the grant callback sets it.
                            onBlueToothSwitch(false)
                            pairedListState.value = emptyList()
                            selectedDevices.value = emptyList()
                        }
                    }
                )
            }
            Spacer(modifier = Modifier.height(24.dp))

            // The device section and the selection summary are composed only while the page is
            // enabled.
            if (enableBlueKit.value) {
                // 蓝牙配对行
                Text(
                    "已配对蓝牙设备 (${pairedListState.value.size})${if (selectedDevices.value.isNotEmpty()) " - 已选择 ${selectedDevices.value.size} 个" else ""}",
                    fontWeight = FontWeight.Bold,
                    style = typography.titleMedium,
                )
                Spacer(modifier = Modifier.height(16.dp))
                // 已配对设备排布
                if (pairedListState.value.isEmpty()) {
                    // This card also appears when the radio is off, permissions are missing or
                    // reading the devices failed, because each of those paths leaves the list
                    // empty.
                    Card(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 3.dp),
                        elevation = CardDefaults.cardElevation(defaultElevation = 4.dp),
                        colors = CardDefaults.cardColors(
                            containerColor = smartTheme(
                                MaterialTheme.colorScheme.surface, Color.White
                            )
                        )
                    ) {
                        ListItem(
                            headlineContent = {
                                Text(
                                    "无已配对设备",
                                    style = typography.titleSmall,
                                    fontWeight = FontWeight.Bold
                                )
                            },
                            supportingContent = {
                                Text(
                                    "请先在设备的蓝牙设置中配对设备",
                                    style = typography.bodyMedium
                                )
                            }
                        )
                    }
                } else {
                    // fillMaxHeight(0.5f) caps the list at half the height left to it, so the
                    // summary card below stays visible with many devices.
                    LazyColumn(
                        modifier = Modifier.fillMaxHeight(0.5f),
                        verticalArrangement = Arrangement.spacedBy(2.dp)
                    ) {
                        // Items are given without a key, so rows are identified by their position
                        // in the sorted list.
                        items(pairedListState.value) { device ->
                            val isSelected = selectedDevices.value.any { selectedDevice ->
                                selectedDevice.address == device.address
                            }

                            // Each row's switch toggles through selectDevice, which flips
                            // membership by address regardless of the checked value it is given.
                            ListItem(
                                headlineContent = {
                                    Text(
                                        device.name,
                                        style = typography.titleSmall,
                                        fontWeight = FontWeight.Bold
                                    )
                                },
                                supportingContent = {
                                    Text(
                                        device.address,
                                        style = typography.bodyMedium
                                    )
                                },
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(vertical = 2.dp),
                                trailingContent = {
                                    Switch(
                                        checked = isSelected, onCheckedChange = {
                                            selectDevice(
                                                context,
                                                selectedDevices,
                                                pairedListState,
                                                preferencesManager,
                                                device
                                            )
                                        }
                                    )
                                }
                            )
                        }
                    }
                }

                // 显示当前选择的设备
                if (selectedDevices.value.isNotEmpty()) {
                    // The summary lists selected devices in the order they were picked, each as a
                    // name line then an address line. For example, A then B gives
                    // "A\naddrA\nB\naddrB".
                    Spacer(modifier = Modifier.height(24.dp))
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        elevation = CardDefaults.cardElevation(defaultElevation = 4.dp),
                        colors = CardDefaults.cardColors(
                            containerColor = MaterialTheme.colorScheme.primaryContainer
                        )
                    ) {
                        ListItem(
                            headlineContent = {
                                Text(
                                    "当前选中设备 (${selectedDevices.value.size})",
                                    style = typography.titleSmall,
                                    fontWeight = FontWeight.Bold,
                                    color = MaterialTheme.colorScheme.onPrimaryContainer
                                )
                            },
                            supportingContent = {
                                Text(
                                    selectedDevices.value.joinToString("\n") { "${it.name}\n${it.address}" },
                                    style = typography.bodyMedium,
                                    color = MaterialTheme.colorScheme.onPrimaryContainer.copy(alpha = 0.8f)
                                )
                            },
                            leadingContent = {
                                Icon(
                                    Icons.Filled.CheckCircle, null
                                )
                            }
                        )
                    }
                }

                // 底部对齐
                Row(
                    modifier = Modifier
                        .padding(bottom = pageContext.outerPadding.calculateBottomPadding())
                        .background(Color.White)
                        .fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                }
            }
        }
    }
}

/**
 * 选择设备回调
 */
fun selectDevice(
    context: Context,
    selectedDevices: MutableState<List<PairedBluetoothDevice>>,
    pairedListState: MutableState<List<PairedBluetoothDevice>>,
    preferencesManager: PreferencesManager,
    device: PairedBluetoothDevice
) {
    // 检查设备是否已被选中
    val isAlreadySelected = selectedDevices.value.any { it.address == device.address }

    // 更新已选择设备列表
    if (isAlreadySelected) {
        // 如果已选中，则取消选择
        selectedDevices.value = selectedDevices.value.filter { it.address != device.address }
    } else {
        // 如果未选中，则添加到选择列表
        selectedDevices.value = selectedDevices.value + device
    }

    // 更新UI状态
    pairedListState.value = pairedListState.value.map { d ->
        d.copy(isSelected = selectedDevices.value.any { it.address == d.address })
    }

    // 保存选择状态
    scope {
        // 使用地址列表更新选择状态
        val selectedAddresses = selectedDevices.value.map { it.address }
        // Only addresses are saved, which is what getPairedDevices matches against on restore.
        // Toggling works like this: selection [A] plus a tap on A gives [] and saves an empty
        // list, while [A] plus a tap on B gives [A, B] in tap order.
        preferencesManager.setSelectedBluetoothDevices(selectedAddresses)
    }

    // 显示选择提示
    Toast.makeText(
        context,
        (if (isAlreadySelected) "取消选择" else "选择") + "设备: ${device.name}",
        Toast.LENGTH_SHORT
    ).show()
}

/**
 * 保存蓝牙开关状态，存为字符串 "true"/"false"（单据页与欢迎页按字符串读取）
 */
suspend fun handleBlueToothEnableSwitch(preferencesManager: PreferencesManager, enabled: Boolean) {
    // Called from the page's switch handler inside scope, after GlobalStore has already been
    // updated.
    preferencesManager.editString(PreferencesKeys.EnableBlueTooth.value, enabled.toString())
}
