/*
 * Copies a user-picked image into app-private storage and stores the new file's URI in
 * preferences. It then bumps a timestamp key so the UI reloads the QR code. Any exception is
 * logged and shown as an error snackbar.
 */
package com.example.comiexhibitionhelper.ui.pages.ordermode

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.compose.runtime.MutableLongState
import androidx.compose.ui.unit.dp

import com.example.comiexhibitionhelper.data.model.AppUIContext
import com.example.comiexhibitionhelper.service.PreferencesKeys
import com.example.comiexhibitionhelper.service.PreferencesManager
import com.example.comiexhibitionhelper.ui.components.SnackbarType
import com.example.comiexhibitionhelper.ui.components.UseMessageParams

import java.io.File

// 复制图片到应用私有目录并设置uri
suspend fun importQrCode(
  context: Context,
  selectedUri: Uri,
  preferencesManager: PreferencesManager,
  qrCodeUpdateKey: MutableLongState,
  ctx: AppUIContext,
) {
  try {
    val inputStream = context.contentResolver.openInputStream(selectedUri)
    // The millisecond timestamp gives each import a new file name; earlier copies are not removed
    // here.
    val fileName = "qr_code_${System.currentTimeMillis()}.jpg"
    val outputFile = File(context.filesDir, fileName)

    val outputStream = outputFile.outputStream()
    inputStream?.use { input ->
      outputStream.use { output ->
        input.copyTo(output)
      }
    }
    // 转换为Uri格式存储
    val uri = Uri.fromFile(outputFile)
    preferencesManager.editString(
      PreferencesKeys.OrderModeQrCodeUri.value,
      uri.toString()
    )
    // Setting a fresh timestamp signals observers that the stored image changed, since the saved
    // URI differs on every import.
    qrCodeUpdateKey.longValue = System.currentTimeMillis()
    ctx.useMessage(UseMessageParams("收款二维码已设置", 300.dp))
  } catch (e: Exception) {
    Log.e("OrderModePage", "复制图片失败", e)
    ctx.useMessage(
      UseMessageParams(
        "设置二维码失败: ${e.message}",
        300.dp,
        type = SnackbarType.Error
      )
    )
  }
}
