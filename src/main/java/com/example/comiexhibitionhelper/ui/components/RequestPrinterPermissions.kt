package com.example.comiexhibitionhelper.ui.components

import android.Manifest.permission
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat

/**
 * Wraps [onGranted] in a request for the printer's Bluetooth permissions (BLUETOOTH_CONNECT and
 * BLUETOOTH_SCAN from API 31; below that the install-time BLUETOOTH suffices): the returned
 * function runs it at once when they are granted, else after the user grants them.
 */
@Composable
fun requestPrinterPermissions(onGranted: () -> Any?): () -> Unit {
    val context = LocalContext.current
    val permissions = arrayOf(permission.BLUETOOTH_CONNECT, permission.BLUETOOTH_SCAN)
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { result ->
        if (result.values.all { it }) onGranted() else Log.w("printer", "蓝牙打印权限获取失败")
    }
    return {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || permissions.all {
                ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
            }) {
            onGranted()
        } else {
            launcher.launch(permissions)
        }
    }
}
