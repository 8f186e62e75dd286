/*
 * Defines top-level Compose content lambdas with fixed Chinese labels: two dialog titles, several
 * button bodies and one icon. Each is created once and can be reused as slot content. The lambdas
 * with a RowScope receiver lay out their children as a row, so they fit slots such as a Button's
 * content, while the receiverless ones fit title or icon slots. MaterialTheme typography and
 * colors are read only when a lambda is composed, so each one picks up the theme active where it
 * is called.
 */
package com.example.comiexhibitionhelper.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Text only, with no icon, unlike the compact action buttons below.
 */
val cancelButtonContent: @Composable RowScope.() -> Unit = {
    Text("取消")
}
val syncDialogTitle: @Composable () -> Unit = {
    Text(
        text = "蓝牙同步",
        style = MaterialTheme.typography.headlineSmall,
        fontWeight = FontWeight.Bold
    )
}
/**
 * The icon keeps its default size here, unlike the 16 dp icons used by the compact buttons below.
 */
val syncToDeviceButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.Sync, contentDescription = "同步")
    Spacer(modifier = Modifier.width(4.dp))
    Text("同步到设备")
}
/**
 * Same layout as the start, retry and permission-status contents: a 16 dp icon, a 4 dp gap, then
 * bodySmall text.
 */
val stopButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
        Icons.Default.Stop,
        contentDescription = "停止",
        modifier = Modifier.size(16.dp)
    )
    Spacer(modifier = Modifier.width(4.dp))
    Text(
        text = "停止",
        style = MaterialTheme.typography.bodySmall
    )
}
val startButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.PlayArrow, contentDescription = "启动", modifier = Modifier.size(16.dp))
    Spacer(modifier = Modifier.width(4.dp))
    Text("启动", style = MaterialTheme.typography.bodySmall)
}
val retryButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.Refresh, contentDescription = "重试", modifier = Modifier.size(16.dp))
    Spacer(modifier = Modifier.width(4.dp))
    Text("重试", style = MaterialTheme.typography.bodySmall)
}
val permissionStatusButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.Info, contentDescription = "权限状态", modifier = Modifier.size(16.dp))
    Spacer(modifier = Modifier.width(4.dp))
    Text("权限状态", style = MaterialTheme.typography.bodySmall)
}
val confirmButtonContent: @Composable RowScope.() -> Unit = {
    Text("确定")
}
/**
 * Uses the same heading style as the sync dialog title.
 */
val permissionStatusDialogTitle: @Composable () -> Unit = {
    Text(
        text = "蓝牙权限状态",
        style = MaterialTheme.typography.headlineSmall,
        fontWeight = FontWeight.Bold
    )
}
/**
 * Unlike the button icons, this icon is 20 dp and tinted with the theme's primary color.
 */
val retryConnectionIcon: @Composable (() -> Unit) = {
    Icon(
        imageVector = Icons.Default.Refresh,
        contentDescription = "重试连接",
        modifier = Modifier.size(20.dp),
        tint = MaterialTheme.colorScheme.primary
    )
}
