/*
 * Settings screen for order mode: an exit password with confirmation, switches for order mode,
 * Bluetooth sync and auto-sync after ordering, a payment QR image, and the USB devices that
 * receive orders. The switch values start from in-memory defaults and are replaced once from
 * PreferencesManager on first composition; each later toggle writes back through the manager
 * inside scope. importQrCode is handed qrCodeUpdateKey, and any change to that key reruns the
 * effect that reads the saved QR URI. The USB list comes from USBDeviceManager's flow, and tapping
 * a row changes that device's selection in the manager.
 */
package com.example.comiexhibitionhelper.ui.pages.ordermode

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.drake.net.utils.scope
import com.example.comiexhibitionhelper.data.model.AppUIContext
import com.example.comiexhibitionhelper.service.PreferencesKeys
import com.example.comiexhibitionhelper.service.PreferencesManager
import com.example.comiexhibitionhelper.service.USBDeviceManager
import com.example.comiexhibitionhelper.ui.components.GoodImage
import com.example.comiexhibitionhelper.ui.components.SnackbarType
import com.example.comiexhibitionhelper.ui.components.UseMessageParams

/**
 * 点单模式设置：退出密码（须确认）、开启点单模式（须先保存密码）、收款二维码、蓝牙同步与接收订单的USB设备。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun OrderModePage(ctx: AppUIContext) {
    val context = LocalContext.current
    // Remembered so both managers keep one instance across recompositions.
    val preferencesManager = remember { PreferencesManager(context) }
    val usbDeviceManager = remember { USBDeviceManager(context) }
    // Recomposes the USB section whenever the manager emits a new device list.
    val usbDevices by usbDeviceManager.usbDevices.collectAsState()

    val orderModePassword = remember { mutableStateOf("") }
    val confirmPassword = remember { mutableStateOf("") }
    // These defaults show only until the preference read in the first effect finishes; auto-sync
    // starts as true, which matches the default used when reading it.
    val orderModeEnabled = remember { mutableStateOf(false) }
    val bluetoothDeviceEnabled = remember { mutableStateOf(false) }
    val autoSyncAfterCreating = remember { mutableStateOf(true) }
    val currentQrCodeUri = remember { mutableStateOf<Uri?>(null) }
    // A counter that serves only as an effect key; changing its value restarts the effect that
    // restores the QR URI.
    val qrCodeUpdateKey = remember { mutableLongStateOf(0L) }

    // Keyed on Unit, so the stored settings are read once each time the page enters composition.
    LaunchedEffect(Unit) {
        orderModeEnabled.value = preferencesManager.getBoolean(PreferencesKeys.OrderModeEnabled.value)
        bluetoothDeviceEnabled.value = preferencesManager.getBoolean(PreferencesKeys.BluetoothDeviceEnabled.value)
        autoSyncAfterCreating.value = preferencesManager.getBoolean(PreferencesKeys.AutoSyncAfterCreating.value, true)
    }
    // 每次导入后重新读取二维码
    LaunchedEffect(qrCodeUpdateKey.longValue) {
        // Also runs once at the start, with the key at 0, so a QR saved earlier shows right away.
        restoreQrCodeUri(preferencesManager, currentQrCodeUri)
    }

    // The launcher returns null when the user cancels, and nothing is imported in that case.
    val selectImage = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope { importQrCode(context, uri, preferencesManager, qrCodeUpdateKey, ctx) }
    }

    Scaffold(modifier = Modifier.padding(ctx.outerPadding), topBar = settingsTopAppBar) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            OutlinedTextField(
                orderModePassword.value, { orderModePassword.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = settingsExitPasswordLabel,
                placeholder = exitPasswordPlaceholder,
                visualTransformation = PasswordVisualTransformation(),
                singleLine = true,
            )
            OutlinedTextField(
                confirmPassword.value, { confirmPassword.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = confirmPasswordLabel,
                placeholder = confirmPasswordPlaceholder,
                visualTransformation = PasswordVisualTransformation(),
                singleLine = true,
            )
            Button(onClick = {
                if (orderModePassword.value != confirmPassword.value) {
                    ctx.useMessage(UseMessageParams("两次输入的密码不一致", 300.dp, type = SnackbarType.Error))
                } else scope {
                    saveOrderModePassword(preferencesManager, orderModePassword, ctx)
                    confirmPassword.value = ""
                }
            }, content = savePasswordButtonContent)
            HorizontalDivider()
            // Turning the switch on goes through enableOrderMode, which is given the state and
            // sets it itself. Turning it off saves false first and then flips the switch. Unlike
            // the two switches below, this one does not change its value before the call.
            OrderModeSwitch("开启点单模式", orderModeEnabled) {
                scope {
                    if (it) enableOrderMode(preferencesManager, ctx, orderModeEnabled, true)
                    else {
                        saveOrderModeEnabled(preferencesManager, false)
                        orderModeEnabled.value = false
                    }
                }
            }
            OrderModeSwitch("订单同步到蓝牙设备", bluetoothDeviceEnabled) {
                // The switch flips at once and the preference is written asynchronously.
                bluetoothDeviceEnabled.value = it
                scope { saveBluetoothDeviceEnabled(preferencesManager, it) }
            }
            OrderModeSwitch("下单后自动同步", autoSyncAfterCreating) {
                autoSyncAfterCreating.value = it
                scope { preferencesManager.editBoolean(PreferencesKeys.AutoSyncAfterCreating.value, it) }
            }
            HorizontalDivider()
            Button(onClick = { selectImage.launch("image/*") }, content = uploadQrCodeButtonContent)
            // The QR image appears only after a saved URI has been restored.
            currentQrCodeUri.value?.let {
                GoodImage(it.toString(), 200.dp, 6.dp, Modifier.semantics { contentDescription = "收款二维码" })
            }
            HorizontalDivider()
            Text("接收订单的USB设备", fontWeight = FontWeight.Bold)
            if (usbDevices.isEmpty()) Text("未发现USB设备")
            // The whole row is the toggle target; the checkbox has no handler of its own, so a tap
            // is handled once, by the row.
            usbDevices.forEach { device ->
                ListItem(
                    modifier = Modifier.toggleable(device.isSelected) { usbDeviceManager.toggleDeviceSelection(device.deviceId) },
                    headlineContent = { Text(device.deviceName) },
                    leadingContent = { Checkbox(device.isSelected, onCheckedChange = null) },
                )
            }
        }
    }
}

@Composable
private fun OrderModeSwitch(label: String, state: MutableState<Boolean>, onChange: (Boolean) -> Unit) {
    // The whole row toggles; the Switch has no handler and only shows state.value, so the caller's
    // onChange decides whether that value changes.
    ListItem(
        modifier = Modifier.toggleable(state.value, onValueChange = onChange),
        headlineContent = { Text(label) },
        trailingContent = { Switch(state.value, onCheckedChange = null) },
    )
}
