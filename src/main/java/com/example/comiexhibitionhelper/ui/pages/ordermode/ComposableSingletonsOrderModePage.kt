/*
 * Fixed composable slot lambdas for the order-mode settings screen: its app bar, its title, the
 * QR-code upload button and the exit-password fields. Each one emits hard-coded Chinese text and
 * takes no state or parameters, so each instance is built once and reused.
 */
package com.example.comiexhibitionhelper.ui.pages.ordermode

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Photo
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Wraps the text in a whole TopAppBar, whereas settingsTitle below emits only the bare text with
 * the same wording.
 */
val settingsTopAppBar: @Composable () -> Unit = {
    TopAppBar(
        title = {
            Text("点单模式设置")
        }
    )
}

val settingsTitle: @Composable () -> Unit = {
    Text("点单模式设置")
}

/**
 * The icon and the label sit side by side in the button's RowScope. The 8dp end padding separates
 * them, and the content description gives screen readers a name for the icon.
 */
val uploadQrCodeButtonContent: @Composable (RowScope.() -> Unit) = {
    Icon(
        imageVector = Icons.Default.Photo,
        contentDescription = "上传二维码",
        modifier = Modifier.padding(end = 8.dp)
    )
    Text("上传收款二维码")
}

val savePasswordButtonContent: @Composable (RowScope.() -> Unit) = {
    Text("保存密码")
}

val confirmPasswordLabel: @Composable () -> Unit = {
    Text("确认密码")
}

val confirmPasswordPlaceholder: @Composable () -> Unit = {
    Text("再次输入密码以确认")
}

val exitPasswordPlaceholder: @Composable () -> Unit = {
    Text("设置退出点单模式的密码")
}

/**
 * Same wording as exitPasswordLabel in the main-page file, but kept as its own separate lambda
 * instance.
 */
val settingsExitPasswordLabel: @Composable () -> Unit = {
    Text("退出密码")
}
