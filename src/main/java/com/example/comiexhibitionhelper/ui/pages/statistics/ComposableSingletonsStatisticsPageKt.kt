/*
 * Keeps the statistics page's fixed pieces as composable lambdas in one object, so each piece
 * exists once and the same instance can be passed to slot parameters. Some entries build on
 * others: tooltip entries wrap text entries in PlainTooltip, and the drawer sheet wraps the drawer
 * content. These references are read inside lambda bodies, so they resolve only when the outer
 * piece composes. Each receiver type (ColumnScope, RowScope, TooltipScope) matches the slot its
 * lambda fills.
 */
package com.example.comiexhibitionhelper.ui.pages.statistics

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Outbox
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.example.comiexhibitionhelper.ui.components.IconButtonContent

internal object ComposableSingletonsStatisticsPageKt {
    @JvmField
    internal var deleteTicketText: @Composable () -> Unit = {
        Text(text = "单据内商品记录会一同被删除")
    }

    internal var pageTitle: @Composable () -> Unit = {
        Text(text = "对账")
    }

    internal var exportTooltipText: @Composable () -> Unit = {
        Text(text = "导出为scv文件")
    }

    /**
     * exportTooltipText is read when this composes, so reassigning that var changes the tooltip
     * text shown from then on.
     */
    internal var exportTooltip: @Composable TooltipScope.() -> Unit = {
        PlainTooltip(content = exportTooltipText)
    }

    /**
     * With a null contentDescription the icon gives accessibility services no label, so any label
     * has to come from the element around it.
     */
    internal var exportIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Outbox,
            contentDescription = null
        )
    }

    internal var filterTooltipText: @Composable () -> Unit = {
        Text(text = "筛选")
    }

    internal var filterTooltip: @Composable TooltipScope.() -> Unit = {
        PlainTooltip(content = filterTooltipText)
    }

    internal var filterIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Search,
            contentDescription = null
        )
    }

    internal var ticketListTabText: @Composable ColumnScope.() -> Unit = {
        Text(text = "单据列表")
    }

    internal var statisticsTabText: @Composable ColumnScope.() -> Unit = {
        Text(text = "统计数据")
    }

    // Page content: index 0 shows the ticket list, any other index the statistics
    internal val tabContent: @Composable (Int) -> Unit = { page: Int ->
        when (page) {
            0 -> {
                TicketList()
            }

            else -> {
                StatisticContent()
            }
        }
    }

    internal var syncIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Sync,
            contentDescription = null
        )
    }

    /**
     * This entry is plain text, whereas the confirm and cancel entries below pass a label and an
     * icon to IconButtonContent.
     */
    internal var cancelSyncButtonContent: @Composable RowScope.() -> Unit = {
        Text(text = "取消同步")
    }

    internal var confirmButtonContent: @Composable RowScope.() -> Unit = {
        IconButtonContent(
            "确认",
            Icons.Filled.Check
        )
    }

    internal var cancelButtonContent: @Composable RowScope.() -> Unit = {
        IconButtonContent(
            "取消",
            Icons.Filled.Close
        )
    }

    /**
     * The later-declared syncTooltipText is read only when the tooltip composes, after the
     * object has finished initializing. Reading it outside the lambda body would see it before it
     * is assigned, so the value would be null.
     */
    internal var syncTooltip: @Composable TooltipScope.() -> Unit = {
        PlainTooltip(content = syncTooltipText)
    }

    internal var syncingTitle: @Composable () -> Unit = {
        Text(text = "正在同步")
    }

    internal var syncTooltipText: @Composable () -> Unit = {
        Text(text = "蓝牙同步单据")
    }

    internal var deleteTicketTitle: @Composable () -> Unit = {
        Text(text = "删除单据")
    }

    /**
     * Padding applies before the width fraction, so it takes 70% of what remains. Example: a
     * 400dp-wide slot leaves 376dp after 12dp on each side, and the column gets 263.2dp.
     */
    internal var filterDrawerContent: @Composable ColumnScope.() -> Unit = {
        Column(
            modifier = Modifier.padding(12.dp).fillMaxWidth(0.7f)
        ) {
            StatisticsFilterCms()
        }
    }

    /**
     * ModalDrawerSheet's content slot takes a ColumnScope lambda, which is why filterDrawerContent
     * has that receiver.
     */
    internal var filterDrawerSheet: @Composable () -> Unit = {
        ModalDrawerSheet(content = filterDrawerContent)
    }
}
