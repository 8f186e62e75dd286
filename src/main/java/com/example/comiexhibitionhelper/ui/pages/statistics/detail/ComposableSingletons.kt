/*
 * Holds the statistics detail page's fixed pieces of composable UI as lambdas kept in object
 * fields. Each tooltip lambda wraps the matching text lambda stored just before it, and each icon
 * lambda draws its vector with a null content description. pageContent takes the scaffold's
 * PaddingValues and fills the top and bottom padding with white rows so that the list takes the
 * height in between.
 */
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
 * Shared composable lambdas used by the statistics detail page. Each is stored once, so every
 * read yields the same instance, and a caller that passes it on sees an unchanged parameter
 * across recompositions.
 */
@OptIn(ExperimentalMaterial3Api::class)
object ComposableSingletonsStatisticsDetailPageKt {
    internal val confirmButtonContent: @Composable RowScope.() -> Unit =  {
        IconButtonContent("确认", Icons.Filled.Check)
    }

    /**
     * This has the same body as cancelPrintButtonContent but is a separate field and a separate
     * instance, so the two are not equal by reference.
     */
    internal val cancelButtonContent: @Composable RowScope.() -> Unit =  {
        IconButtonContent("取消", Icons.Filled.Close)
    }

    internal val billDetailTitle: @Composable () -> Unit =  {
        Text("账单明细")
    }

    internal val printTooltipText: @Composable () -> Unit =  {
        Text("打印")
    }

    /**
     * The tooltip wraps the text lambda stored above. Both are internal, so a caller
     * may use either one on its own.
     */
    internal val printTooltip: @Composable TooltipScope.() -> Unit =  {
        PlainTooltip(
            content = printTooltipText
        )
    }

    /**
     * The null content description gives the icon no label of its own. The label comes from the
     * tooltip paired with it.
     */
    internal val printIcon: @Composable () -> Unit =  {
        Icon(
            imageVector = Icons.Outlined.Print,
            contentDescription = null
        )
    }

    internal val snapshotTooltipText: @Composable () -> Unit =  {
        Text("生成快照")
    }

    /**
     * This follows the same pattern as printTooltip, with the snapshot text lambda as its content.
     */
    internal val snapshotTooltip: @Composable TooltipScope.() -> Unit =  {
        PlainTooltip(
            content = snapshotTooltipText
        )
    }

    internal val snapshotIcon: @Composable () -> Unit =  {
        Icon(
            imageVector = Icons.Filled.CameraEnhance,
            contentDescription = null
        )
    }

    internal val qrCodeTooltipText: @Composable () -> Unit =  {
        Text("查看二维码")
    }

    internal val qrCodeTooltip: @Composable TooltipScope.() -> Unit =  {
        PlainTooltip(
            content = qrCodeTooltipText
        )
    }

    internal val qrCodeIcon: @Composable () -> Unit =  {
        Icon(
            imageVector = Icons.Filled.QrCode,
            contentDescription = null
        )
    }

    internal val addItemTooltipText: @Composable () -> Unit =  {
        Text("添加单据商品")
    }

    internal val addItemTooltip: @Composable TooltipScope.() -> Unit =  {
        PlainTooltip(
            content = addItemTooltipText
        )
    }

    internal val addItemIcon: @Composable () -> Unit =  {
        Icon(
            imageVector = Icons.Filled.AddCircle,
            contentDescription = null
        )
    }

    // Page body: top and bottom bars filled white to cover the scaffold padding, the list in between
    internal val pageContent: @Composable (PaddingValues) -> Unit =  { p: PaddingValues ->
        Column {
            // The height equals the scaffold's top inset, so a zero inset gives a row of zero
            // height. The empty content block means only the white background shows.
            Row(
                Modifier
                    .height(p.calculateTopPadding())
                    .background(Color.White)
                    .fillMaxWidth()
            ) {
            }

            // weight(1f) gives this row all the height left after the two fixed rows. For example,
            // 800dp of height with 64dp at the top and 80dp at the bottom leaves 656dp for the
            // list.
            Row(
                Modifier
                    .weight(1f)
                    .padding(horizontal = 10.dp, vertical = 0.dp)
            ) {
                // This is the only call that places the list in the body. The 10dp horizontal
                // padding from the row's modifier insets it from both edges.
                StatisticsDetailList()
            }

            // This mirrors the top row using the bottom inset, so content behind a bottom bar is
            // covered in white.
            Row(
                Modifier
                    .height(p.calculateBottomPadding())
                    .background(Color.White)
                    .fillMaxWidth()
            ) {
            }
        }
    }

    internal val itemHeader: @Composable () -> Unit =  {
        Text("商品")
    }

    internal val quantityHeader: @Composable () -> Unit =  {
        Text("数量")
    }

    /**
     * This is kept apart from cancelButtonContent even though the body is the same, so the print
     * dialog passes its own instance.
     */
    internal val cancelPrintButtonContent: @Composable RowScope.() -> Unit =  {
        IconButtonContent("取消", Icons.Filled.Close)
    }

    /**
     * The print dialog's title and body text are stored as two separate lambdas, so each can be
     * passed to its own slot.
     */
    internal val printDialogTitle: @Composable () -> Unit =  {
        Text("打印单据")
    }

    internal val printDialogText: @Composable () -> Unit =  {
        Text("确认打印单据吗")
    }
}
