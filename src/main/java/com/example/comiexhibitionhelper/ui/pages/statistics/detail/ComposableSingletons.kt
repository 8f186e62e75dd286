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
    private val confirmButtonContent: @Composable RowScope.() -> Unit =  {
        IconButtonContent("确认", Icons.Filled.Check)
    }

    private val cancelButtonContent: @Composable RowScope.() -> Unit =  {
        IconButtonContent("取消", Icons.Filled.Close)
    }

    private val billDetailTitle: @Composable () -> Unit =  {
        Text("账单明细")
    }

    private val printTooltipText: @Composable () -> Unit =  {
        Text("打印")
    }

    /**
     * The tooltip wraps the text lambda stored above. Both are exposed through getters, so a
     * caller may use either one on its own.
     */
    private val printTooltip: @Composable TooltipScope.() -> Unit =  {
        PlainTooltip(
            content = printTooltipText
        )
    }

    /**
     * A null description leaves the icon unannounced by accessibility services. The only visible
     * hint is the tooltip text.
     */
    private val printIcon: @Composable () -> Unit =  {
        Icon(
            imageVector = Icons.Outlined.Print,
            contentDescription = null
        )
    }

    private val snapshotTooltipText: @Composable () -> Unit =  {
        Text("生成快照")
    }

    private val snapshotTooltip: @Composable TooltipScope.() -> Unit =  {
        PlainTooltip(
            content = snapshotTooltipText
        )
    }

    private val snapshotIcon: @Composable () -> Unit =  {
        Icon(
            imageVector = Icons.Filled.CameraEnhance,
            contentDescription = null
        )
    }

    private val qrCodeTooltipText: @Composable () -> Unit =  {
        Text("查看二维码")
    }

    private val qrCodeTooltip: @Composable TooltipScope.() -> Unit =  {
        PlainTooltip(
            content = qrCodeTooltipText
        )
    }

    private val qrCodeIcon: @Composable () -> Unit =  {
        Icon(
            imageVector = Icons.Filled.QrCode,
            contentDescription = null
        )
    }

    private val addItemTooltipText: @Composable () -> Unit =  {
        Text("添加单据商品")
    }

    private val addItemTooltip: @Composable TooltipScope.() -> Unit =  {
        PlainTooltip(
            content = addItemTooltipText
        )
    }

    private val addItemIcon: @Composable () -> Unit =  {
        Icon(
            imageVector = Icons.Filled.AddCircle,
            contentDescription = null
        )
    }

    // Page body: top and bottom bars filled white to cover the scaffold padding, the list in between
    private val pageContent: @Composable (PaddingValues) -> Unit =  { p: PaddingValues ->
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

    private val itemHeader: @Composable () -> Unit =  {
        Text("商品")
    }

    private val quantityHeader: @Composable () -> Unit =  {
        Text("数量")
    }

    /**
     * Renders the same label and icon as cancelButtonContent, but it is a separate value, so
     * editing one leaves the other unchanged.
     */
    private val cancelPrintButtonContent: @Composable RowScope.() -> Unit =  {
        IconButtonContent("取消", Icons.Filled.Close)
    }

    private val printDialogTitle: @Composable () -> Unit =  {
        Text("打印单据")
    }

    private val printDialogText: @Composable () -> Unit =  {
        Text("确认打印单据吗")
    }

    /**
     * Each getter returns one stored lambda, so every read yields the same instance. A caller that
     * passes it on sees an unchanged parameter across recompositions.
     */
    internal val `lambda$_800365919`: @Composable RowScope.() -> Unit
        get() = confirmButtonContent

    internal val `lambda$1299372511`: @Composable RowScope.() -> Unit
        get() = cancelButtonContent

    internal val `lambda$_2108976744`: @Composable () -> Unit
        get() = billDetailTitle

    internal val `lambda$253968091`: @Composable () -> Unit
        get() = printTooltipText

    internal val `lambda$_965286418`: @Composable TooltipScope.() -> Unit
        get() = printTooltip

    internal val `lambda$_631710773`: @Composable () -> Unit
        get() = printIcon

    internal val `lambda$_827768636`: @Composable () -> Unit
        get() = snapshotTooltipText

    internal val `lambda$_5279977`: @Composable TooltipScope.() -> Unit
        get() = snapshotTooltip

    internal val `lambda$_1561632332`: @Composable () -> Unit
        get() = snapshotIcon

    internal val `lambda$_903607197`: @Composable () -> Unit
        get() = qrCodeTooltipText

    internal val `lambda$_81118538`: @Composable TooltipScope.() -> Unit
        get() = qrCodeTooltip

    internal val `lambda$_1637470893`: @Composable () -> Unit
        get() = qrCodeIcon

    internal val `lambda$_979445758`: @Composable () -> Unit
        get() = addItemTooltipText

    internal val `lambda$_156957099`: @Composable TooltipScope.() -> Unit
        get() = addItemTooltip

    internal val `lambda$_1713309454`: @Composable () -> Unit
        get() = addItemIcon

    internal val `lambda$_1561031959`: @Composable (PaddingValues) -> Unit
        get() = pageContent

    internal val `lambda$1089377536`: @Composable () -> Unit
        get() = itemHeader

    internal val `lambda$619968470`: @Composable () -> Unit
        get() = quantityHeader

    internal val `lambda$_1926718002`: @Composable RowScope.() -> Unit
        get() = cancelPrintButtonContent

    internal val `lambda$_1735848708`: @Composable () -> Unit
        get() = printDialogTitle

    internal val `lambda$_1481459301`: @Composable () -> Unit
        get() = printDialogText
}
