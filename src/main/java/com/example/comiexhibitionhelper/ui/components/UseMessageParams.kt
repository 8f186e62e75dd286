/*
 * Bundles what one snackbar message needs: text, width, type, priority, optional custom renderers
 * and actions, and timing defaults.
 */
package com.example.comiexhibitionhelper.ui.components

import androidx.compose.material3.SnackbarData
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * As a data class, params with equal fields compare equal and can be copied with copy(); duration
 * is computed from actionLabel only when not passed, so actionLabel = "Undo" gives Indefinite
 * while null gives Short.
 */
data class UseMessageParams(
    /**
     * 消息文本
     */
    val msg: String,
    /**
     * 消息体宽度
     */
    val width: Dp = 250.dp,
    /**
     * 如果 actionLabel 为空，此 snackbar 默认是短暂展示，若需要显示一些操作记得传递此参数。
     */
    val actionLabel: String? = null,
    /**
     * 消息类型
     */
    val type: SnackbarType = SnackbarType.Success,
    /**
     * 是否显示关闭按钮
     */
    val withDismissAction: Boolean = false,
    /**
     * 展示时间
     */
    val duration: SnackbarDuration = if (actionLabel === null) SnackbarDuration.Short else SnackbarDuration.Indefinite,
    /**
     * 消息体渲染
     */
    val render: (@Composable (SnackbarData) -> Unit)? = null,
    /**
     * 动作
     */
    val action: (@Composable (SnackbarHostState) -> Unit)? = null,
    /**
     * 关闭按钮自定义渲染
     */
    val dismissAction: (@Composable (SnackbarHostState) -> Unit)? = null,
    /**
     * 新消息的优先级。
     */
    val priority: MessagePriority = MessagePriority.Normal,
    /**
     * 是否覆盖前一个消息。
     */
    val overridePrevious: Boolean = false,
)
