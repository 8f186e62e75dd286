/*
 * Turns a keyboard-style barcode gun into scan callbacks. The returned composable draws a 1 dp
 * text field that takes focus and collects the typed characters in a remembered buffer. When Enter
 * arrives, the buffer goes to the latest onScan and is cleared.
 */
package com.example.comiexhibitionhelper.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.unit.dp

/**
 * 扫码枪：扫码枪像键盘一样输入条码再按回车。返回的组件是一个不显示的输入框，它持有焦点收集按键，
 * 回车时把收集到的内容交给 onScan 并清空。enabled 为 false 时不收集。
 */
@Composable
fun useBarcodeScannerGun(onScan: (String) -> Unit, enabled: Boolean): @Composable () -> Unit {
    // The field is remembered only per enabled value, so rememberUpdatedState lets it still call
    // the newest onScan the caller passes.
    val currentOnScan by rememberUpdatedState(onScan)
    val buffer = remember { mutableStateOf("") }
    val focusRequester = remember { FocusRequester() }
    // The composable is rebuilt only when enabled changes; buffer and focusRequester survive that
    // rebuild.
    return remember(enabled) {
        @Composable {
            if (enabled) {
                BasicTextField(
                    value = buffer.value,
                    onValueChange = { buffer.value = it },
                    singleLine = true,
                    decorationBox = scannerGunEmptyContent,
                    modifier = Modifier
                        .size(1.dp)
                        .focusRequester(focusRequester)
                        .onPreviewKeyEvent {
                            // Returning false lets every key except Enter reach the field, where
                            // it is typed into the buffer.
                            if (it.key != Key.Enter && it.key != Key.NumPadEnter) return@onPreviewKeyEvent false
                            // Only key down fires a scan, so one Enter press (down and up) gives
                            // one call. An Enter with nothing collected is consumed and ignored.
                            if (it.type == KeyEventType.KeyDown && buffer.value.isNotEmpty()) {
                                currentOnScan(buffer.value)
                                buffer.value = ""
                            }
                            // Returning true for both Enter events keeps Enter from ever reaching
                            // the single-line field.
                            true
                        },
                )
                // The field only takes the gun's keys: the on-screen keyboard that focus brings is put away.
                val keyboard = LocalSoftwareKeyboardController.current
                LaunchedEffect(Unit) {
                    focusRequester.requestFocus()
                    keyboard?.hide()
                }
            }
        }
    }
}
