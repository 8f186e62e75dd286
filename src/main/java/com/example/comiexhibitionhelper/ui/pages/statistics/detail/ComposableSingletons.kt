package com.example.comiexhibitionhelper.ui.pages.statistics.detail

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.CameraEnhance
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material.icons.outlined.Print
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.example.comiexhibitionhelper.ui.components.IconButtonContent

/**
 * Shared composable lambdas used by the statistics detail page.
 */
@OptIn(ExperimentalMaterial3Api::class)
object ComposableSingletonsStatisticsDetailPageKt {
    private val _confirmButtonContent: @Composable RowScope.() -> Unit =  {
        IconButtonContent("确认", Icons.Filled.Check)
    }

    private val _cancelButtonContent: @Composable RowScope.() -> Unit =  {
        IconButtonContent("取消", Icons.Filled.Close)
    }

    private val _billDetailTitle: @Composable () -> Unit =  {
        Text("账单明细")
    }

    private val _printTooltipText: @Composable () -> Unit =  {
        Text("打印")
    }

    /**
     * The tooltip wraps the text lambda stored above. Both are exposed through getters, so a
     * caller may use either one on its own.
     */
    private val _printTooltip: @Composable TooltipScope.() -> Unit =  {
        PlainTooltip(
            content = printTooltipText
        )
    }

    /**
     * A null description leaves the icon unannounced by accessibility services. The only visible
     * hint is the tooltip text.
     */
    private val _printIcon: @Composable () -> Unit =  {
        Icon(
            imageVector = Icons.Outlined.Print,
            contentDescription = null
        )
    }

    private val _snapshotTooltipText: @Composable () -> Unit =  {
        Text("生成快照")
    }

    private val _snapshotTooltip: @Composable TooltipScope.() -> Unit =  {
        PlainTooltip(
            content = snapshotTooltipText
        )
    }

    private val _snapshotIcon: @Composable () -> Unit =  {
        Icon(
            imageVector = Icons.Filled.CameraEnhance,
            contentDescription = null
        )
    }

    private val _qrCodeTooltipText: @Composable () -> Unit =  {
        Text("查看二维码")
    }

    private val _qrCodeTooltip: @Composable TooltipScope.() -> Unit =  {
        PlainTooltip(
            content = qrCodeTooltipText
        )
    }

    private val _qrCodeIcon: @Composable () -> Unit =  {
        Icon(
            imageVector = Icons.Filled.QrCode,
            contentDescription = null
        )
    }

    private val _addItemTooltipText: @Composable () -> Unit =  {
        Text("添加单据商品")
    }

    private val _addItemTooltip: @Composable TooltipScope.() -> Unit =  {
        PlainTooltip(
            content = addItemTooltipText
        )
    }

    private val _addItemIcon: @Composable () -> Unit =  {
        Icon(
            imageVector = Icons.Filled.AddCircle,
            contentDescription = null
        )
    }

    // Page body: top and bottom bars filled white to cover the scaffold padding, the list in between
    private val _pageContent: @Composable (PaddingValues) -> Unit =  { p: PaddingValues ->
        Column {
            // Height equals the scaffold's top inset, so the list starts below the top bar, and
            // the white fill paints the area the bar overlaps. With zero top padding this row
            // takes no height.
            Row(
                Modifier
                    .height(p.calculateTopPadding())
                    .background(Color.White)
                    .fillMaxWidth()
            ) {
            }

            // weight(1f) gives the list all height left after the two inset rows, so the bottom
            // row stays on screen however long the list grows.
            Row(
                Modifier
                    .weight(1f)
                    .padding(horizontal = 10.dp, vertical = 0.dp)
            ) {
                // The row's 10 dp horizontal padding insets the list from the screen edges. The
                // list gets no vertical padding, so it meets the inset rows directly.
                StatisticsDetailList()
            }

            // Mirrors the top row for the bottom inset. If the scaffold bars change, both rows
            // follow through the same PaddingValues.
            Row(
                Modifier
                    .height(p.calculateBottomPadding())
                    .background(Color.White)
                    .fillMaxWidth()
            ) {
            }
        }
    }

    private val _itemHeader: @Composable () -> Unit =  {
        Text("商品")
    }

    private val _quantityHeader: @Composable () -> Unit =  {
        Text("数量")
    }

    /**
     * Renders the same label and icon as cancelButtonContent, but it is a separate value, so
     * editing one leaves the other unchanged.
     */
    private val _cancelPrintButtonContent: @Composable RowScope.() -> Unit =  {
        IconButtonContent("取消", Icons.Filled.Close)
    }

    private val _printDialogTitle: @Composable () -> Unit =  {
        Text("打印单据")
    }

    private val _printDialogText: @Composable () -> Unit =  {
        Text("确认打印单据吗")
    }

    /**
     * Each getter returns one stored lambda, so every read yields the same instance. A caller that
     * passes it on sees an unchanged parameter across recompositions.
     */
    internal val confirmButtonContent: @Composable RowScope.() -> Unit
        get() = _confirmButtonContent

    internal val cancelButtonContent: @Composable RowScope.() -> Unit
        get() = _cancelButtonContent

    internal val billDetailTitle: @Composable () -> Unit
        get() = _billDetailTitle

    internal val printTooltipText: @Composable () -> Unit
        get() = _printTooltipText

    internal val printTooltip: @Composable TooltipScope.() -> Unit
        get() = _printTooltip

    internal val printIcon: @Composable () -> Unit
        get() = _printIcon

    internal val snapshotTooltipText: @Composable () -> Unit
        get() = _snapshotTooltipText

    internal val snapshotTooltip: @Composable TooltipScope.() -> Unit
        get() = _snapshotTooltip

    internal val snapshotIcon: @Composable () -> Unit
        get() = _snapshotIcon

    internal val qrCodeTooltipText: @Composable () -> Unit
        get() = _qrCodeTooltipText

    internal val qrCodeTooltip: @Composable TooltipScope.() -> Unit
        get() = _qrCodeTooltip

    internal val qrCodeIcon: @Composable () -> Unit
        get() = _qrCodeIcon

    internal val addItemTooltipText: @Composable () -> Unit
        get() = _addItemTooltipText

    internal val addItemTooltip: @Composable TooltipScope.() -> Unit
        get() = _addItemTooltip

    internal val addItemIcon: @Composable () -> Unit
        get() = _addItemIcon

    internal val pageContent: @Composable (PaddingValues) -> Unit
        get() = _pageContent

    internal val itemHeader: @Composable () -> Unit
        get() = _itemHeader

    internal val quantityHeader: @Composable () -> Unit
        get() = _quantityHeader

    internal val cancelPrintButtonContent: @Composable RowScope.() -> Unit
        get() = _cancelPrintButtonContent

    internal val printDialogTitle: @Composable () -> Unit
        get() = _printDialogTitle

    internal val printDialogText: @Composable () -> Unit
        get() = _printDialogText
}
