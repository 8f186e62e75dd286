@file:OptIn(ExperimentalMaterial3Api::class)

package com.example.comiexhibitionhelper.ui.pages.bluetooth

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Help
import androidx.compose.material.icons.filled.Bluetooth
import androidx.compose.material.icons.filled.BluetoothConnected
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * 已选择图标
 */
internal val selectedDeviceIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.BluetoothConnected,
        contentDescription = "已选择",
        modifier = Modifier
            .size(24.dp),
        tint = MaterialTheme.colorScheme.primary
    )
}

/**
 * 同步说明文字
 */
internal val syncHintText: @Composable () -> Unit = {
    Text(
        text = "打开开关后，在手机已配对设备中选择需要同步的设备，在单据列表右上角点按同步按钮同步单据",
        style = MaterialTheme.typography.bodySmall,
    )
}

/**
 * 同步说明提示框
 */
internal val syncHintTooltip: @Composable TooltipScope.() -> Unit = {
    PlainTooltip(
        content = syncHintText
    )
}

/**
 * 帮助图标
 */
internal val helpIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.AutoMirrored.Filled.Help,
        contentDescription = "帮助",
        modifier = Modifier
            .size(20.dp),
        tint = MaterialTheme.colorScheme.onSurfaceVariant
    )
}

/**
 * 无已配对设备时的标题
 */
internal val emptyDevicesHeadline: @Composable () -> Unit = {
    Text(
        text = "未发现已配对设备",
        style = MaterialTheme.typography.bodyMedium,
    )
}

/**
 * 无已配对设备时的说明
 */
internal val emptyDevicesSupporting: @Composable () -> Unit = {
    Text(
        text = "请先在系统设置中配对蓝牙设备，或确保蓝牙已开启",
        style = MaterialTheme.typography.bodySmall,

        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

/**
 * 无已配对设备时的蓝牙图标
 */
internal val emptyDevicesLeadingIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.Bluetooth,
        contentDescription = "蓝牙图标",
        modifier = Modifier
            .size(24.dp),
        tint = MaterialTheme.colorScheme.onSurfaceVariant
    )
}

/**
 * 无已配对设备时的卡片内容
 */
internal val emptyDevicesCardContent: @Composable ColumnScope.() -> Unit = {
    ListItem(
        headlineContent = emptyDevicesHeadline,
        supportingContent = emptyDevicesSupporting,
        leadingContent = emptyDevicesLeadingIcon
    )
}
