/*
 * Saves the current password state to preferences, clears the stored confirmation entry, then
 * shows a snackbar. The value is stored as given, even if it is empty.
 */
package com.example.comiexhibitionhelper.ui.pages.ordermode

import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp

import com.example.comiexhibitionhelper.data.model.AppUIContext
import com.example.comiexhibitionhelper.service.PreferencesKeys
import com.example.comiexhibitionhelper.service.PreferencesManager
import com.example.comiexhibitionhelper.ui.components.UseMessageParams

suspend fun saveOrderModePassword(
  preferencesManager: PreferencesManager,
  orderModePassword: MutableState<String>,
  ctx: AppUIContext,
) {
  // enableOrderMode reads this key and refuses to switch while it is empty.
  preferencesManager.editString(
    PreferencesKeys.OrderModePassword.value,
    orderModePassword.value
  )
  // 清空确认密码
  preferencesManager.editString(
    PreferencesKeys.OrderModeConfirmPassword.value,
    ""
  )
  ctx.useMessage(UseMessageParams("密码设置已保存", 300.dp))
}
