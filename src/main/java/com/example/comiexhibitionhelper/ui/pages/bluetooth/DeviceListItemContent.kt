/*
 * Draws one row of a Bluetooth device list as a Material 3 ListItem: the device name as the
 * headline, its address as supporting text, a Bluetooth icon on the left and, only for a selected
 * device, a check mark on the right. The device's isSelected flag picks each colour and the
 * leading icon, so selected rows use primary-container text colours and the connected icon.
 */
package com.example.comiexhibitionhelper.ui.pages.bluetooth

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bluetooth
import androidx.compose.material.icons.filled.BluetoothConnected
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

class DeviceListItemContent(private val device: PairedBluetoothDevice) {
    /**
     * Declared as an operator extension on ColumnScope, so an instance is called like a function,
     * content(), and only where a ColumnScope receiver is in scope; the body uses none of that
     * scope's members.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        // When selected, the address uses the headline colour at 70% alpha, so it stays dimmer
        // than the name.
        ListItem(
            headlineContent = {
                Text(
                    text = device.name,
                    style = MaterialTheme.typography.bodyLarge,
                    fontWeight = FontWeight.Medium,
                    color = if (device.isSelected) 
                        MaterialTheme.colorScheme.onPrimaryContainer 
                    else 
                        MaterialTheme.colorScheme.onSurface
                )
            },
            supportingContent = {
                Text(
                    text = device.address,
                    style = MaterialTheme.typography.bodySmall,
                    color = if (device.isSelected) 
                        MaterialTheme.colorScheme.onPrimaryContainer.copy(alpha = 0.7f)
                    else 
                        MaterialTheme.colorScheme.onSurfaceVariant
                )
            },
            leadingContent = {
                Icon(
                    imageVector = if (device.isSelected) Icons.Default.BluetoothConnected else Icons.Default.Bluetooth,
                    contentDescription = "设备类型",
                    modifier = Modifier.size(24.dp),
                    tint = if (device.isSelected)
                        MaterialTheme.colorScheme.primary
                    else 
                        MaterialTheme.colorScheme.onSurfaceVariant
                )
            },
            trailingContent = {
                if (device.isSelected) {
                    // For an unselected device this slot emits nothing, so the row has no trailing
                    // icon at all.
                    Icon(
                        imageVector = Icons.Default.Check,
                        contentDescription = "已选择",
                        modifier = Modifier.size(24.dp),
                        tint = MaterialTheme.colorScheme.primary
                    )
                }
            }
        )
    }
}
