/*
 * Shows the app name and version, with a line saying whether a newer version exists, both read
 * from a SettingsVM. The back arrow pops this page off the navigation stack.
 */
package com.example.comiexhibitionhelper.ui.pages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.comiexhibitionhelper.R
import com.example.comiexhibitionhelper.data.model.AppUIContext
import com.example.comiexhibitionhelper.data.model.SettingsVM
import com.example.comiexhibitionhelper.data.static_.StaticColors

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AboutPage(context: AppUIContext) {
    // viewModel() returns the SettingsVM of the current ViewModelStoreOwner, so another page under
    // the same owner gets this same instance.
    val settingsVM = viewModel<SettingsVM>()
    // collectAsState recomposes the page whenever the version or newVersion flow emits; version is
    // shown as it is, after the label.
    val version by settingsVM.version.collectAsState()
    val newVersion by settingsVM.newVersion.collectAsState()
    // outerPadding from the app context goes outside the Scaffold and the Scaffold's own padding
    // goes inside the Column, so the content clears both the app's frame and the top bar.
    Scaffold(
        modifier = Modifier.padding(context.outerPadding),
        topBar = {
            TopAppBar(
                title = { Text("关于") },
                navigationIcon = {
                    IconButton(onClick = { context.controller.popBackStack() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
                    }
                },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(stringResource(R.string.app_name), style = MaterialTheme.typography.headlineSmall)
            Text("版本 $version")
            // newVersion is a Boolean flag: true shows the highlighted notice and false the
            // up-to-date line.
            if (newVersion) {
                Text("有新版本可用", color = StaticColors.Highlight.value)
            } else {
                Text("已是最新版本")
            }
        }
    }
}
