/*
 * Writes only the order mode flag to preferences; unlike enableOrderMode, it skips the password
 * check, UI state and navigation.
 */
package com.example.comiexhibitionhelper.ui.pages.ordermode

import com.example.comiexhibitionhelper.service.PreferencesKeys
import com.example.comiexhibitionhelper.service.PreferencesManager

suspend fun saveOrderModeEnabled(
  preferencesManager: PreferencesManager, enabled: Boolean
) {
  preferencesManager.editBoolean(
    PreferencesKeys.OrderModeEnabled.value,
    enabled
  )
}
