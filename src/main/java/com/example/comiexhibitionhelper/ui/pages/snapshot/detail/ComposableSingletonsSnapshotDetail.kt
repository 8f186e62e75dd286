package com.example.comiexhibitionhelper.ui.pages.snapshot.detail

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material.icons.filled.Update
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.example.comiexhibitionhelper.ui.components.IconButtonContent

// Shared composable content used by the snapshot detail page.
@OptIn(ExperimentalMaterial3Api::class)
object ComposableSingletonsSnapshotDetail {

    internal val viewQrLabel: @Composable () -> Unit = {
        Text("查看二维码")
    }

    /**
     * This must stay below viewQrLabel, because object properties initialise in declaration
     * order. Declared earlier, it would capture viewQrLabel before that value is assigned, and the
     * tooltip would get no content.
     */
    internal val viewQrTooltip: @Composable TooltipScope.() -> Unit = {
        PlainTooltip(content = viewQrLabel)
    }

    internal val qrCodeIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.QrCode,
            contentDescription = null
        )
    }

    /**
     * The icon is 20dp and the gap is 8dp, so the label starts 28dp from the row's leading edge.
     * updateStateButtonContent uses the same sizes so the two rows line up.
     */
    internal val syncDataButtonContent: @Composable () -> Unit = {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                imageVector = Icons.Filled.Sync,
                contentDescription = null,
                modifier = Modifier.size(20.dp)
            )
            Spacer(modifier = Modifier.width(8.dp))
            Text("同步数据")
        }
    }

    internal val updateStateButtonContent: @Composable () -> Unit = {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                imageVector = Icons.Filled.Update,
                contentDescription = null,
                modifier = Modifier.size(20.dp)
            )
            Spacer(modifier = Modifier.width(8.dp))
            Text("更新状态")
        }
    }

    internal val pageTitle: @Composable () -> Unit = {
        Text("单据快照")
    }

    internal val deleteSnapshotLabel: @Composable () -> Unit = {
        Text("删除快照")
    }

    /**
     * As with viewQrTooltip, this depends on deleteSnapshotLabel being declared above it.
     * Reordering the two would pass an unassigned value.
     */
    internal val deleteSnapshotTooltip: @Composable TooltipScope.() -> Unit = {
        PlainTooltip(content = deleteSnapshotLabel)
    }

    internal val deleteIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.Delete,
            contentDescription = null
        )
    }

    /**
     * The RowScope receiver lets this fill a row-scoped content slot directly.
     */
    internal val confirmDeleteButtonContent: @Composable RowScope.() -> Unit = {
        IconButtonContent("确认", Icons.Filled.Check)
    }

    internal val cancelDeleteButtonContent: @Composable RowScope.() -> Unit = {
        IconButtonContent("取消", Icons.Filled.Close)
    }

    internal val deleteDialogTitle: @Composable () -> Unit = {
        Text("删除快照")
    }

    internal val deleteDialogText: @Composable () -> Unit = {
        Text("确认删除快照吗")
    }
}
