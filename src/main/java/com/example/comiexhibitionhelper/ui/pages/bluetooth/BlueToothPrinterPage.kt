/*
 * Lists the phone's bonded Bluetooth devices from a BlueToothVM, lets the user pick one as the
 * printer, and prints a test ticket. Both loading the devices and the test print go through
 * requestPrinterPermissions, which returns the function called here. The selected row is the one
 * whose address equals the view model's printerAddress, and tapping a row passes that address to
 * selectPrinter.
 */
package com.example.comiexhibitionhelper.ui.pages.bluetooth

import android.annotation.SuppressLint
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.selectable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme.typography
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.drake.net.utils.scope
import com.example.comiexhibitionhelper.data.model.AppUIContext
import com.example.comiexhibitionhelper.data.model.BlueToothVM
import com.example.comiexhibitionhelper.ui.components.requestPrinterPermissions
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 蓝牙打印机：从已配对设备中选择打印机（保存在设置中），并打印一张测试小票
 */
@SuppressLint("MissingPermission")
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BlueToothPrinterPage(context: AppUIContext) {
    val vm = viewModel<BlueToothVM>()
    val devices by vm.bondedDevices.collectAsState()
    val printerAddress by vm.printerAddress.collectAsState()
    val printing = remember { mutableStateOf(false) }

    val loadPrinters = requestPrinterPermissions { scope { vm.loadPrinters() } }
    // A LaunchedEffect keyed on Unit runs once when the page enters composition, so the list loads
    // on opening but not on recomposition.
    LaunchedEffect(Unit) { loadPrinters() }

    // 测试打印：打印一张空小票
    val testPrint = requestPrinterPermissions {
        // printing is set before the coroutine starts and reset in finally, so the button stays
        // disabled for the whole print and is enabled again whether printTicket succeeds or
        // throws.
        printing.value = true
        scope {
            // printTicket runs on the IO dispatcher, which keeps the print work off the main
            // thread.
            withContext(Dispatchers.IO) { vm.printTicket(null, context) }
        }.finally { printing.value = false }
    }

    Scaffold(
        modifier = Modifier.padding(context.outerPadding),
        topBar = {
            TopAppBar(
                title = { Text("蓝牙打印机") },
                navigationIcon = {
                    IconButton(onClick = { context.controller.popBackStack() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
                    }
                },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).padding(horizontal = 24.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("已配对蓝牙设备 (${devices.size})", fontWeight = FontWeight.Bold, style = typography.titleMedium)
            if (devices.isEmpty()) {
                Text("无已配对设备，请先在设备的蓝牙设置中配对打印机", style = typography.bodyMedium)
            }
            // weight(1f) gives the list the space left between the header and the button, which
            // keeps the button at the bottom.
            LazyColumn(modifier = Modifier.weight(1f)) {
                // Rows are keyed by address, the same value that selection compares, so a device
                // keeps its row when the list changes.
                items(devices, key = { it.address }) { device ->
                    val selected = device.address == printerAddress
                    // The radio button's onClick is null, so it takes no taps of its own; the
                    // row's selectable modifier handles them.
                    ListItem(
                        modifier = Modifier.selectable(selected) { scope { vm.selectPrinter(device.address) } },
                        headlineContent = { Text(device.name ?: "未知设备", fontWeight = FontWeight.Bold) },
                        supportingContent = { Text(device.address) },
                        leadingContent = { RadioButton(selected = selected, onClick = null) },
                    )
                }
            }
            Button(onClick = testPrint, enabled = !printing.value, modifier = Modifier.fillMaxWidth()) {
                Text(if (printing.value) "打印中…" else "测试打印")
            }
        }
    }
}
