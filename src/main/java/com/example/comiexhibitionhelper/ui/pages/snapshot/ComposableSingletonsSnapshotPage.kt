/*
 * Holds fixed composable lambdas as vals of a singleton object, so each is built once and the same
 * instance can be handed to any slot that needs a drawer, tooltip, icon or label. Some are
 * composed from others: drawerSheet wraps drawerSheetContent, and each tooltip wraps its matching
 * label lambda.
 */
package com.example.comiexhibitionhelper.ui.pages.snapshot

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import compose.icons.TablerIcons
import compose.icons.tablericons.Scan

// SnapshotPage.kt中所有用于ui界面的标签和模块再次定义
@OptIn(ExperimentalMaterial3Api::class)
object ComposableSingletonsSnapshotPage {
    /**
     * Padding is applied before fillMaxWidth, so the 0.7 fraction applies to the width left after
     * padding; with 324dp available, the content gets 0.7 × 300 = 210dp.
     */
    internal val drawerSheetContent: @Composable (ColumnScope.() -> Unit) = {
        Column(
            modifier = Modifier
                .padding(12.dp)
                .fillMaxWidth(fraction = 0.7f)
        ) {
            SnapshotFilter()
        }
    }

    /**
     * ModalDrawerSheet takes drawerSheetContent directly as its content, which is why that field
     * carries a ColumnScope receiver.
     */
    internal val drawerSheet: @Composable (() -> Unit) = {
        ModalDrawerSheet(content = drawerSheetContent)
    }

    internal val snapshotListTitle: @Composable (() -> Unit) = {
        Text("快照列表")
    }

    internal val filterLabel: @Composable (() -> Unit) = {
        Text("筛选")
    }

    /**
     * Tooltip slots need a TooltipScope receiver; PlainTooltip reuses the filterLabel lambda
     * instead of building its own Text.
     */
    internal val filterTooltip: @Composable (TooltipScope.() -> Unit) = {
        PlainTooltip(content = filterLabel)
    }

    /**
     * With contentDescription set to null, accessibility services treat this icon, and the other
     * icons here, as decorative.
     */
    internal val searchIcon: @Composable (() -> Unit) = {
        Icon(Icons.Filled.Search, contentDescription = null)
    }

    internal val importScanLabel: @Composable (() -> Unit) = {
        Text("导入快照(扫码)")
    }

    internal val importScanTooltip: @Composable (TooltipScope.() -> Unit) = {
        PlainTooltip(content = importScanLabel)
    }

    internal val scanIcon: @Composable (() -> Unit) = {
        Icon(TablerIcons.Scan, contentDescription = null)
    }

    internal val scanQrLabel: @Composable (() -> Unit) = {
        Text("扫描二维码")
    }

    internal val photoCameraIcon: @Composable (() -> Unit) = {
        Icon(Icons.Filled.PhotoCamera, contentDescription = null)
    }

    internal val pickFromGalleryLabel: @Composable (() -> Unit) = {
        Text("从相册中选择二维码")
    }

    internal val photoLibraryIcon: @Composable (() -> Unit) = {
        Icon(Icons.Filled.PhotoLibrary, contentDescription = null)
    }

    /**
     * The RowScope receiver lets these labels go straight into slots such as Material3 button
     * content, which expects RowScope.() -> Unit.
     */
    internal val confirmLabel: @Composable (RowScope.() -> Unit) = {
        Text("确定")
    }

    internal val cancelLabel: @Composable (RowScope.() -> Unit) = {
        Text("取消")
    }
}
