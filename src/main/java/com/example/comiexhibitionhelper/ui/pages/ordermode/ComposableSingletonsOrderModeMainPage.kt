/*
 * Top-level composable lambdas that each emit one fixed Chinese Text label for the clear-cart
 * confirmation and the exit-order-mode password prompt. Because they are top-level vals, each
 * lambda is created once and can be reused as slot content.
 */
package com.example.comiexhibitionhelper.ui.pages.ordermode

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

val clearCartTitle: @Composable () -> Unit = {
    Text("清空购物车")
}

val clearCartMessage: @Composable () -> Unit = {
    Text("确定要清空购物车吗？")
}

/**
 * The RowScope receiver matches the content slot of Material3 buttons, which lay their children
 * out in a row.
 */
val clearCartCancelButtonContent: @Composable (RowScope.() -> Unit) = {
    Text("取消")
}

val clearCartConfirmButtonContent: @Composable (RowScope.() -> Unit) = {
    Text("确定")
}

val exitPasswordLabel: @Composable () -> Unit = {
    Text("退出密码")
}

val exitCancelButtonContent: @Composable (RowScope.() -> Unit) = {
    Text("取消")
}

val exitConfirmButtonContent: @Composable (RowScope.() -> Unit) = {
    Text("确认退出")
}

val exitOrderModeTitle: @Composable () -> Unit = {
    Text("退出点单模式")
}
