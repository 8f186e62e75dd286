/*
 * Holds fixed composable lambdas for the WiFi sync dialog: button contents built for a RowScope
 * receiver (icon, small spacer, label) and plain text slots for the title and field labels. Each
 * is a val created once when the object is first accessed, so every use shares the same lambda
 * instance instead of allocating a new one. None takes parameters or reads state, so what they
 * draw depends only on the current MaterialTheme typography.
 */
package com.example.comiexhibitionhelper.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Link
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

internal object ComposableSingletonsWiFiSyncDialogKt {
    /**
     * The RowScope receiver means this can only be placed in a row-style content slot. The Sync
     * icon has no size modifier, so it keeps Icon's default size, unlike the 16.dp and 14.dp icons
     * below.
     */
    internal val syncButton: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Default.Sync,
            "同步"
        )
        Spacer(Modifier.width(4.dp))
        Text("同步到设备")
    }

    internal val cancelButton: @Composable RowScope.() -> Unit =
        { Text("取消") }

    /**
     * Bold weight is passed separately and overrides whatever weight headlineSmall carries.
     */
    internal val titleText: @Composable () -> Unit = {
        Text(
            "WiFi同步",
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography
                .headlineSmall
        )
    }

    /**
     * Start and stop share one layout: a 16.dp icon, a 4.dp gap and bodySmall text, with the
     * icon's content description matching the label.
     */
    internal val startButton: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Default.PlayArrow,
            "启动",
            Modifier.size(
                16.dp
            )
        )
        Spacer(Modifier.width(4.dp))
        Text(
            "启动",
            style = MaterialTheme.typography
                .bodySmall
        )
    }

    internal val stopButton: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Default.Stop,
            "停止",
            Modifier.size(
                16.dp
            )
        )
        Spacer(Modifier.width(4.dp))
        Text(
            "停止",
            style = MaterialTheme.typography
                .bodySmall
        )
    }

    internal val ipAddressLabel: @Composable () -> Unit =
        { Text("IP地址") }

    /**
     * The example address is a fixed literal and is not read from the device.
     */
    internal val ipExampleText: @Composable () -> Unit =
        {
            Text(
                "例如: 192.168.1.100"
            )
        }

    internal val portLabel: @Composable () -> Unit = { Text("端口") }

    /**
     * The port shown is a fixed literal; nothing in this file ties it to a configured value.
     */
    internal val portValue: @Composable () -> Unit = { Text("8080") }

    /**
     * Unlike the scan and start buttons, the label keeps the default text style.
     */
    internal val connectButton: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Default.Link,
            "连接",
            Modifier.size(
                16.dp
            )
        )
        Spacer(Modifier.width(4.dp))
        Text("连接")
    }

    internal val scanButton: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Default.Refresh,
            "扫描",
            Modifier.size(
                16.dp
            )
        )
        Spacer(Modifier.width(4.dp))
        Text(
            "扫描",
            style = MaterialTheme.typography
                .bodySmall
        )
    }

    /**
     * This is a compact form of connectButton: a 14.dp icon, a 2.dp gap and bodySmall text.
     */
    internal val connectSmallButton: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Default.Link,
            "连接",
            Modifier.size(
                14.dp
            )
        )
        Spacer(Modifier.width(2.dp))
        Text(
            "连接",
            style = MaterialTheme.typography
                .bodySmall
        )
    }
}
