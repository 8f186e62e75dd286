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

/**
 * Content that never changes is kept as lambdas in one object, so each is allocated once instead
 * of on every recomposition.
 */
internal object ComposableSingletonsStatisticsPageKt {
    @JvmField
    internal var lambda1518659730: @Composable () -> Unit = {
        Text(text = "单据内商品记录会一同被删除")
    }

    internal var lambda1558495469: @Composable () -> Unit = {
        Text(text = "对账")
    }

    internal var lambda1415487357: @Composable () -> Unit = {
        Text(text = "导出为scv文件")
    }

    /**
     * The text is read when the tooltip composes, not when this property is initialized.
     */
    internal var lambdaNeg589504054: @Composable TooltipScope.() -> Unit = {
        PlainTooltip(content = lambda1415487357)
    }

    /**
     * A null content description marks the icon as decorative for accessibility services.
     */
    internal var lambdaNeg369504115: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Outbox,
            contentDescription = null
        )
    }

    internal var lambdaNeg1260934006: @Composable () -> Unit = {
        Text(text = "筛选")
    }

    internal var lambda971755607: @Composable TooltipScope.() -> Unit = {
        PlainTooltip(content = lambdaNeg1260934006)
    }

    internal var lambdaNeg1208691302: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Search,
            contentDescription = null
        )
    }

    internal var lambdaNeg280443517: @Composable ColumnScope.() -> Unit = {
        Text(text = "单据列表")
    }

    internal var lambda45803258: @Composable ColumnScope.() -> Unit = {
        Text(text = "统计数据")
    }

    // Page content: index 0 shows the ticket list, any other index the statistics
    internal val lambdaNeg196905979: @Composable (Int) -> Unit = { page: Int ->
        when (page) {
            0 -> {
                TicketList()
            }

            else -> {
                StatisticContent()
            }
        }
    }

    internal var lambda1537106922: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Sync,
            contentDescription = null
        )
    }

    internal var lambda2012831445: @Composable RowScope.() -> Unit = {
        Text(text = "取消同步")
    }

    internal var lambda1642391943: @Composable RowScope.() -> Unit = {
        IconButtonContent(
            "确认",
            Icons.Filled.Check
        )
    }

    internal var lambda294258373: @Composable RowScope.() -> Unit = {
        IconButtonContent(
            "取消",
            Icons.Filled.Close
        )
    }

    /**
     * The later-declared lambdaNeg126429478 is read only when the tooltip composes, after the
     * object has finished initializing. Reading it outside the lambda body would see it before it
     * is assigned, so the value would be null.
     */
    internal var lambdaNeg1120475161: @Composable TooltipScope.() -> Unit = {
        PlainTooltip(content = lambdaNeg126429478)
    }

    internal var lambda1038110908: @Composable () -> Unit = {
        Text(text = "正在同步")
    }

    internal var lambdaNeg126429478: @Composable () -> Unit = {
        Text(text = "蓝牙同步单据")
    }

    internal var lambdaNeg2102240781: @Composable () -> Unit = {
        Text(text = "删除单据")
    }

    /**
     * Padding comes before fillMaxWidth, so the 70% applies to the width left after 12dp on each
     * side. For example, 400dp available gives 376dp, and the column is 263.2dp wide.
     */
    internal var lambdaNeg2055057652: @Composable ColumnScope.() -> Unit = {
        Column(
            modifier = Modifier.padding(12.dp).fillMaxWidth(0.7f)
        ) {
            StatisticsFilterCms()
        }
    }

    internal var lambdaNeg999565208: @Composable () -> Unit = {
        ModalDrawerSheet(content = lambdaNeg2055057652)
    }
}
