/*
 * Provides two Compose hooks that turn a QR code into a string passed to onResult. useQrScanner
 * checks camera permission and then launches a scan activity. useQrSelector lets the user pick an
 * image and decodes it with the ML Kit barcode decoder. Cancellations and failures are reported
 * through the optional onShowMessage callback. Launchers are registered during composition, and
 * the returned functions launch them later, for example from QrScannerButton's click.
 */
package com.example.comiexhibitionhelper.ui.components

import android.Manifest
import android.app.Activity.RESULT_OK
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.util.Log

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat

import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.common.Barcode
import com.king.mlkit.vision.barcode.BarcodeDecoder

import kotlinx.coroutines.Job

/**
 * 自定义二维码扫描 Hook
 */
@Composable
fun useQrScanner(onShowMessage: ((UseMessageParams) -> Job)?, onResult: (String) -> Unit): UseQrScannerReturn {
  val context = LocalContext.current
  val scanLauncher = rememberLauncherForActivityResult(
    contract = ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
    if (result.resultCode == RESULT_OK) {
        // The scan activity passes its text back in the "scan_result" extra, and a missing or
        // empty value both lead to the warning.
        val data = result.data?.getStringExtra("scan_result")
        if (!data.isNullOrEmpty()) {
         onResult(data)
        } else {
          onShowMessage?.invoke(UseMessageParams(msg = "未获取到扫描结果", type = SnackbarType.Warning))
        }
    } else {
      // Any result code other than RESULT_OK, including the user backing out, is reported as a
      // cancelled scan.
      onShowMessage?.invoke(UseMessageParams(msg = "扫描已取消", type = SnackbarType.Info))
    }
  }
  
  val openScanner = remember(context, scanLauncher) {
    fun() {
        val intent = Intent(context, MLKitScanActivity::class.java)
        scanLauncher.launch(intent)
    }
  }
  
  // When permission is granted, the callback goes straight to openScanner, so the user does not
  // need to tap again.
  val permissionLauncher = rememberLauncherForActivityResult(
    contract = ActivityResultContracts.RequestPermission()) { granted: Boolean ->
    if (granted) {
        openScanner()
    } else {
      Log.w("qr", "相机权限获取失败")
        onShowMessage?.invoke(UseMessageParams(
          msg = "需要相机权限才能扫描",
          type = SnackbarType.Warning,
        ))
    }
  }
  
  val checkPermissionAndScan = remember(context, openScanner, permissionLauncher) {
    fun() {
        // The subject is the constant PERMISSION_GRANTED and the branch is the live permission
        // check. If they match, the scanner opens at once. Otherwise permission is requested, and
        // the flow continues in the callback above.
        when (PackageManager.PERMISSION_GRANTED) {
          ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) -> openScanner()
        
          else -> permissionLauncher.launch(Manifest.permission.CAMERA)
      }
    }
  }
  
  return UseQrScannerReturn(checkPermissionAndScan = checkPermissionAndScan)
}

@Composable
fun useQrSelector(onShowMessage: ((UseMessageParams) -> Job)?, onResult: (String) -> Unit): UseQrSelectorReturn {
  val context = LocalContext.current
  // uri is null when the user dismisses the picker without choosing anything, which leads to the
  // warning at the end.
  val selectImageLauncher = rememberLauncherForActivityResult(contract = ActivityResultContracts.GetContent()) { uri ->
    if (uri != null) {
        Log.i("debug", "picture:$uri")
        
        try {
          // use closes the stream after decoding, and any exception thrown while opening or
          // decoding goes to the catch block below.
          val bitmap = context.contentResolver.openInputStream(uri).use { BitmapFactory.decodeStream(it) }
          val options = BarcodeScannerOptions.Builder().build()
          val scanner = BarcodeDecoder.process(bitmap, options)
          val onSuccess = fun(barcodes: List<Barcode>) {
              // Only the first detected barcode is used. No barcode or a null rawValue becomes "",
              // which goes to the error branch.
              val result = barcodes.firstOrNull()?.rawValue ?: ""
              if (result.length > 0) {
              onResult(result)
                Log.i("debug", "res:$result")
              } else {
                onShowMessage?.invoke(UseMessageParams(
                  msg = "未能识别到二维码",
                  type = SnackbarType.Error,
                ))
              }
          }
          
          val onFailure = fun(e: Exception) {
              onShowMessage?.invoke(UseMessageParams(
                msg = "未能识别到二维码",
                type = SnackbarType.Error,
              ))
          }
          // The decoder's listeners run after process returns, so decode failures reach onFailure
          // rather than the surrounding catch block.
          scanner.addOnSuccessListener { barcodes -> onSuccess(barcodes) }.addOnFailureListener { onFailure(it) }
        
        } catch (e: Exception) {
          Log.e("debug", "图片处理失败: ${e.message}")
            onShowMessage?.invoke(UseMessageParams(
              msg = "图片处理失败",
              type = SnackbarType.Error,
            ))
        }
    } else {
        onShowMessage?.invoke(UseMessageParams(
          msg = "未获取到图片信息",
          type = SnackbarType.Warning,
        ))
    }
  }
  
  // Opens the system content picker filtered to image MIME types, and no permission check happens
  // here.
  val checkPermissionAndSelect = remember(selectImageLauncher) {
    fun() {
        selectImageLauncher.launch("image/*")
    }
  }
  
  return UseQrSelectorReturn(checkPermissionAndSelect = checkPermissionAndSelect)
}

/**
 * QrScannerButton:使用上面的 Hook
 */
@Composable
fun QrScannerButton(onShowMessage: ((UseMessageParams) -> Job)?, onResult: (String) -> Unit) {
  // Destructures the single-field return class to get the permission-then-scan function.
  val (checkPermissionAndScan) = useQrScanner(onShowMessage, onResult)
    
  IconButton(onClick = checkPermissionAndScan) { QrCodeIcon(contentDescription = "扫码") } }

data class UseQrScannerReturn(val checkPermissionAndScan: () -> Unit)

data class UseQrSelectorReturn(val checkPermissionAndSelect: () -> Unit)

@Composable
fun QrCodeIcon(contentDescription: String?) {
  Icon(Icons.Filled.QrCodeScanner, contentDescription)
}
