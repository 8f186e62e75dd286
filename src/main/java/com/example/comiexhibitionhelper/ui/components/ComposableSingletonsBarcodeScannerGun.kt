package com.example.comiexhibitionhelper.ui.components

import androidx.compose.runtime.Composable

// 仅提供必要的 lambda 常量
val scannerGunEmptyContent: @Composable ((@Composable () -> Unit) -> Unit) = { _ ->
    // 空内容，不渲染传入的内容
}
