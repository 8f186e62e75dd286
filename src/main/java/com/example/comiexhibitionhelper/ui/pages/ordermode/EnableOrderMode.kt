/*
 * Turns order mode on or off, but only when an exit password is stored. Otherwise it shows an
 * error snackbar and returns without changing anything. On success it updates the shared state,
 * persists the flag, then navigates to the order mode main route, whether enabling or disabling.
 */
package com.example.comiexhibitionhelper.ui.pages.ordermode

import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp

import com.example.comiexhibitionhelper.data.model.AppUIContext
import com.example.comiexhibitionhelper.data.static_.Routes
import com.example.comiexhibitionhelper.service.PreferencesKeys
import com.example.comiexhibitionhelper.service.PreferencesManager
import com.example.comiexhibitionhelper.ui.components.SnackbarType
import com.example.comiexhibitionhelper.ui.components.UseMessageParams

suspend fun enableOrderMode(
  preferencesManager: PreferencesManager,
  ctx: AppUIContext,
  orderModeEnabled: MutableState<Boolean>,
  enabled: Boolean,
) {
  // A missing password (null) counts as empty, so both block the switch.
  val password =
    preferencesManager.getString(PreferencesKeys.OrderModePassword.value) ?: ""
  // 要求已设置退出密码，才能切换
  if (password.isEmpty()) {
    ctx.useMessage(
      UseMessageParams("请先设置退出密码并确认", 300.dp, type = SnackbarType.Error)
    )
    return
  }
  orderModeEnabled.value = enabled
  preferencesManager.editBoolean(
    PreferencesKeys.OrderModeEnabled.value,
    enabled
  )
  // 导航到点单模式主页，已在栈顶时不重复叠加
  ctx.controller.navigate(Routes.OrderModeMain.value) {
    launchSingleTop = true
  }
}
