/*
 * Loads the saved order-mode QR code URI from preferences into the given Compose state.
 */
package com.example.comiexhibitionhelper.ui.pages.ordermode

import android.net.Uri
import androidx.compose.runtime.MutableState
import com.example.comiexhibitionhelper.service.PreferencesKeys
import com.example.comiexhibitionhelper.service.PreferencesManager

suspend fun restoreQrCodeUri(
    preferencesManager: PreferencesManager,
    currentQrCodeUri: MutableState<Uri?>
) {
    val uriString = preferencesManager.getString(PreferencesKeys.OrderModeQrCodeUri.value)
    // A null or empty stored string sets the state to null instead of being parsed.
    val uri = if (!uriString.isNullOrEmpty()) {
        Uri.parse(uriString)
    } else {
        null
    }
    currentQrCodeUri.value = uri
}
