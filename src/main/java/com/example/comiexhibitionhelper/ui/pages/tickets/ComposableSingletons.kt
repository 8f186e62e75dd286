/*
 * Holds fixed composable lambdas for the tickets page: a snackbar renderer, a snackbar dismiss
 * button, tooltip contents, a scan icon, and button and dialog content. Each one is stored in a
 * val of a singleton object, so the same lambda instance is handed out on every use. Each tooltip
 * wrapper passes its paired text lambda into PlainTooltip.
 */
package com.example.comiexhibitionhelper.ui.pages.tickets

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.SnackbarData
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.comiexhibitionhelper.data.static_.StaticColors
import com.example.comiexhibitionhelper.service.smartTheme
import com.example.comiexhibitionhelper.ui.components.ActionIconButtonSmall
import com.example.comiexhibitionhelper.ui.components.ActionIconButtonSmallType
import com.example.comiexhibitionhelper.ui.components.IconButtonContent

import compose.icons.TablerIcons
import compose.icons.tablericons.Scan

internal object ComposableSingletonsTicketsPage {
  /**
   * For example, "Total:120" splits into ["Total", "120"] and draws white "Total:" followed by "
   * 120" in bold highlight color. A message with no colon draws only itself, with no separator.
   */
  internal val snackbarMessage: @Composable (SnackbarData) -> Unit = { data: SnackbarData ->
    // Message is "label:value"; the value part is shown highlighted
    val list = data.visuals.message.split(":")
    val separator = if (!data.visuals.message.contains(":")) "" else ":"
    Text(text = list[0] + separator, style = TextStyle(color = smartTheme(Color.White, Color.White), fontSize = 20.sp))
    if (list.size > 1) {
      // Only list[1] is drawn as the value, so it is the text between the first and second colons.
      // The leading space sets the value apart from the colon.
      Text(text = " ${list[1]}", style = TextStyle(color = StaticColors.PriceHighlight.value, fontSize = 20.sp, fontWeight = FontWeight.Bold))
    }
  }
  /**
   * The button reads currentSnackbarData when it is clicked, not when it is built, so it dismisses
   * whichever snackbar is showing at that moment.
   */
  internal val snackbarDismissButton: @Composable (SnackbarHostState) -> Unit = { state: SnackbarHostState ->
    ActionIconButtonSmall(modifier = Modifier.padding(bottom = 6.dp), icon = Icons.Filled.Close, type = ActionIconButtonSmallType.Warning, shape = RoundedCornerShape(4.dp), onClick = {
      val currentSnackbarData = state.currentSnackbarData
      if (currentSnackbarData != null) {
        // The null check makes a click with no snackbar showing do nothing.
        currentSnackbarData.dismiss()
      }
    })
  }
  internal val layoutSwitchTooltipText: @Composable () -> Unit = {
    Text(text = "\u5207\u6362\u5e03\u5c40")
  }
  /**
   * Wraps the stored text lambda so the tooltip and its text stay paired.
   */
  internal val layoutSwitchTooltip: @Composable TooltipScope.() -> Unit = {
    PlainTooltip(content = layoutSwitchTooltipText)
  }
  internal val scanTooltipText: @Composable () -> Unit = {
    Text(text = "\u626b\u7801\u5165\u5355(\u6444\u50cf\u5934)")
  }
  internal val scanTooltip: @Composable TooltipScope.() -> Unit = {
    PlainTooltip(content = scanTooltipText)
  }
  internal val scanIcon: @Composable () -> Unit = {
    Icon(imageVector = TablerIcons.Scan, contentDescription = "\u6444\u50cf\u5934\u626b\u7801")
  }
  /**
   * Uses a RowScope receiver so icon and text lay out inside the caller's button row.
   */
  internal val confirmButtonContent: @Composable RowScope.() -> Unit = {
    IconButtonContent(text = "\u786e\u8ba4", icon = Icons.Filled.Check)
  }
  internal val cancelButtonContent: @Composable RowScope.() -> Unit = {
    IconButtonContent(text = "\u53d6\u6d88", icon = Icons.Filled.Close)
  }
  internal val resetButtonText: @Composable () -> Unit = {
    Text(text = "\u91cd\u7f6e")
  }
  internal val resetDialogText: @Composable () -> Unit = {
    Text(text = "\u786e\u8ba4\u8981\u6e05\u7a7a\u5f53\u524d\u5355\u636e\u5417?")
  }
}
