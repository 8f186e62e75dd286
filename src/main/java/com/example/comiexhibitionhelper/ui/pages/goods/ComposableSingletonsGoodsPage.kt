/*
 * Holds the goods page's fixed Compose UI pieces as prebuilt lambdas on one singleton: button
 * contents, dialog titles and texts, tooltips, icons and menu-item rows. None of them reads
 * parameters or state, so each lambda is built once and the same instance is handed to callers on
 * every recomposition. Tooltip lambdas wrap a matching text lambda from this object in a
 * PlainTooltip. Each lambda's receiver type (RowScope, TooltipScope, ColumnScope or none) must
 * match the slot it fills.
 */
package com.example.comiexhibitionhelper.ui.pages.goods

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.CheckBox
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.MoveToInbox
import androidx.compose.material.icons.filled.Outbox
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material.icons.filled.Queue
import androidx.compose.material3.Icon
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.example.comiexhibitionhelper.ui.components.IconButtonContent

import compose.icons.FontAwesomeIcons
import compose.icons.TablerIcons
import compose.icons.fontawesomeicons.Solid
import compose.icons.fontawesomeicons.solid.Barcode
import compose.icons.tablericons.Scan

internal object ComposableSingletonsGoodsPage {
  @JvmField
  val confirmButtonContent: @Composable RowScope.() -> Unit = @Composable {
    IconButtonContent("确认", Icons.Filled.Check)
  }

  @JvmField
  val cancelButtonContent: @Composable RowScope.() -> Unit = @Composable {
    IconButtonContent("取消", Icons.Filled.Close)
  }

  @JvmField
  val deleteGoodTitle: @Composable () -> Unit = @Composable {
    Text(text = "删除商品")
  }

  @JvmField
  val deleteGoodText: @Composable () -> Unit = @Composable {
    // The message says deletion is refused when a document already links to the good. Whether that
    // holds depends on the delete logic, not on this text.
    Text(text = "如已有单据关联此商品，将无法删除")
  }

  @JvmField
  val goodsManageTitle: @Composable () -> Unit = @Composable {
    Text(text = "商品管理")
  }

  @JvmField
  val importTooltipText: @Composable () -> Unit = @Composable {
    Text(text = "导入商品(scv文件)")
  }

  @JvmField
  val importTooltip: @Composable TooltipScope.() -> Unit = @Composable {
    PlainTooltip(
      content = importTooltipText,
    )
  }

  @JvmField
  val importIcon: @Composable () -> Unit = @Composable {
    // contentDescription is null, so accessibility services announce nothing for the icon itself;
    // any label must come from the tooltip or nearby text.
    Icon(imageVector = Icons.Filled.MoveToInbox, contentDescription = null)
  }

  @JvmField
  val exportTooltipText: @Composable () -> Unit = @Composable {
    Text(text = "导出为scv文件")
  }

  @JvmField
  val exportTooltip: @Composable TooltipScope.() -> Unit = @Composable {
    PlainTooltip(
      content = exportTooltipText,
    )
  }

  @JvmField
  val exportIcon: @Composable () -> Unit = @Composable {
    Icon(imageVector = Icons.Filled.Outbox, contentDescription = null)
  }

  @JvmField
  val makeSetTooltipText: @Composable () -> Unit = @Composable {
    Text(text = "组成套装")
  }

  @JvmField
  val makeSetTooltip: @Composable TooltipScope.() -> Unit = @Composable {
    PlainTooltip(
      content = makeSetTooltipText,
    )
  }

  @JvmField
  val makeSetIcon: @Composable () -> Unit = @Composable {
    Icon(imageVector = Icons.Filled.Queue, contentDescription = null)
  }

  @JvmField
  val syncTooltipText: @Composable () -> Unit = @Composable {
    Text(text = "同步数据(扫码)")
  }

  @JvmField
  val syncTooltip: @Composable TooltipScope.() -> Unit = @Composable {
    PlainTooltip(
      content = syncTooltipText,
    )
  }

  @JvmField
  val syncIcon: @Composable () -> Unit = @Composable {
    // Scan comes from the Tabler icon set rather than Material icons. Icon still tints and sizes
    // it the same way because it is an ImageVector.
    Icon(imageVector = TablerIcons.Scan, contentDescription = null)
  }

  @JvmField
  val addGoodTooltipText: @Composable () -> Unit = @Composable {
    Text(text = "新增商品")
  }

  @JvmField
  val addGoodTooltip: @Composable TooltipScope.() -> Unit = @Composable {
    PlainTooltip(
      content = addGoodTooltipText,
    )
  }

  @JvmField
  val addGoodIcon: @Composable () -> Unit = @Composable {
    Icon(imageVector = Icons.Filled.AddCircle, contentDescription = null)
  }

  @JvmField
  val actionsTooltipText: @Composable () -> Unit = @Composable {
    Text(text = "操作")
  }

  @JvmField
  val actionsTooltip: @Composable TooltipScope.() -> Unit = @Composable {
    PlainTooltip(
      content = actionsTooltipText,
    )
  }

  @JvmField
  val actionsIcon: @Composable () -> Unit = @Composable {
    Icon(imageVector = Icons.Filled.MoreVert, contentDescription = null)
  }

  @JvmField
  val checkAllMenuItem: @Composable () -> Unit = @Composable {
    // Vertical centering keeps the 20dp icon and the text line on one axis even though their
    // heights differ.
    Row(verticalAlignment = Alignment.CenterVertically) {
      // The padding is applied after size, so it takes space from inside the 20dp box. The glyph
      // is drawn in 20×19dp and sits slightly higher, while the row still reserves 20dp.
      Icon(
        imageVector = Icons.Filled.CheckBox,
        contentDescription = null,
        modifier = Modifier.size(20.dp).padding(bottom = 1.dp),
      )
      // Fixed 8dp gap between icon and label. Without it the Row would place them touching.
      Spacer(modifier = Modifier.width(8.dp))
      Text(text = "全选")
    }
  }

  @JvmField
  val exitCheckMenuItem: @Composable () -> Unit = @Composable {
    // Same layout as checkAllMenuItem; only the icon and label differ, so a change to one row's
    // spacing should be mirrored here to keep the menu even.
    Row(verticalAlignment = Alignment.CenterVertically) {
      Icon(
        imageVector = Icons.AutoMirrored.Filled.ExitToApp,
        contentDescription = null,
        modifier = Modifier.size(20.dp).padding(bottom = 1.dp),
      )
      Spacer(modifier = Modifier.width(8.dp))
      Text(text = "退出勾选")
    }
  }

  @JvmField
  val addDiscountTooltipText: @Composable () -> Unit = @Composable {
    Text(text = "新增优惠")
  }

  @JvmField
  val addDiscountTooltip: @Composable TooltipScope.() -> Unit = @Composable {
    PlainTooltip(
      content = addDiscountTooltipText,
    )
  }

  @JvmField
  val addDiscountIcon: @Composable () -> Unit = @Composable {
    // Uses the same AddCircle glyph as addGoodIcon; only the tooltip text tells the two actions
    // apart.
    Icon(imageVector = Icons.Filled.AddCircle, contentDescription = null)
  }

  @JvmField
  val goodEditTitle: @Composable ColumnScope.() -> Unit = @Composable {
    Text(text = "商品编辑")
  }

  @JvmField
  val discountEditTitle: @Composable ColumnScope.() -> Unit = @Composable {
    Text(text = "优惠编辑")
  }

  @JvmField
  val scanQrText: @Composable () -> Unit = @Composable {
    Text(text = "扫描二维码")
  }

  @JvmField
  val scanQrIcon: @Composable () -> Unit = @Composable {
    Icon(imageVector = Icons.Filled.PhotoCamera, contentDescription = null)
  }

  @JvmField
  val pickQrText: @Composable () -> Unit = @Composable {
    Text(text = "从相册中选择二维码")
  }

  @JvmField
  val pickQrIcon: @Composable () -> Unit = @Composable {
    Icon(imageVector = Icons.Filled.PhotoLibrary, contentDescription = null)
  }

  @JvmField
  val printInboundBarCodeText: @Composable () -> Unit = @Composable {
    Text(text = "打印入库条码")
  }

  @JvmField
  val printInboundBarCodeIcon: @Composable () -> Unit = @Composable {
    // 22dp is set explicitly because Material's Icon defaults to 24dp; the FontAwesome barcode
    // glyph is drawn 2dp smaller than the Material icons beside it.
    Icon(
      imageVector = FontAwesomeIcons.Solid.Barcode,
      contentDescription = null,
      modifier = Modifier.size(22.dp),
    )
  }

  @JvmField
  val printInboundQrText: @Composable () -> Unit = @Composable {
    Text(text = "打印入库二维码")
  }

  @JvmField
  val printInboundQrIcon: @Composable () -> Unit = @Composable {
    Icon(imageVector = Icons.Filled.QrCode, contentDescription = null)
  }

  @JvmField
  val exportInboundQrText: @Composable () -> Unit = @Composable {
    Text(text = "导出入库二维码")
  }

  @JvmField
  val exportInboundQrIcon: @Composable () -> Unit = @Composable {
    // Shares the PhotoLibrary glyph with pickQrIcon and exportAsCsvIcon, so these entries differ
    // only in their text.
    Icon(imageVector = Icons.Filled.PhotoLibrary, contentDescription = null)
  }

  @JvmField
  val exportInboundBarCodeText: @Composable () -> Unit = @Composable {
    Text(text = "导出入库条码")
  }

  @JvmField
  val exportInboundBarCodeIcon: @Composable () -> Unit = @Composable {
    // Identical to printInboundBarCodeIcon, including the 22dp override, so both barcode entries
    // render the same.
    Icon(
      imageVector = FontAwesomeIcons.Solid.Barcode,
      contentDescription = null,
      modifier = Modifier.size(22.dp),
    )
  }

  @JvmField
  val exportAsQrText: @Composable () -> Unit = @Composable {
    Text(text = "导出为二维码")
  }

  @JvmField
  val exportAsQrIcon: @Composable () -> Unit = @Composable {
    // Same QrCode icon as printInboundQrIcon; only the neighbouring text separates the two menu
    // entries.
    Icon(imageVector = Icons.Filled.QrCode, contentDescription = null)
  }

  @JvmField
  val exportAsCsvText: @Composable () -> Unit = @Composable {
    Text(text = "导出为 scv 文件")
  }

  @JvmField
  val exportAsCsvIcon: @Composable () -> Unit = @Composable {
    // The CSV export entry uses PhotoLibrary rather than a file icon, matching
    // exportInboundQrIcon.
    Icon(imageVector = Icons.Filled.PhotoLibrary, contentDescription = null)
  }
}
