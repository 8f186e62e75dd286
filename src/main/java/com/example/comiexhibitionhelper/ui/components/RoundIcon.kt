/*
 * Draws an icon as a small badge. The size and the background come before the padding, so the
 * coloured square fills the whole size and the glyph shrinks inside it.
 */
package com.example.comiexhibitionhelper.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** A small white icon on a rounded square of [color]. */
@Composable
fun RoundIcon(
    icon: ImageVector,
    modifier: Modifier = Modifier,
    color: Color = Color.Gray,
    size: Dp = 20.dp,
    roundSize: Dp = 4.dp,
    padding: Dp = 3.dp,
) {
    // With the defaults, the 20 dp square keeps 3 dp free on each side, leaving the white glyph 14
    // dp across.
    Icon(
        imageVector = icon,
        contentDescription = null,
        tint = Color.White,
        modifier = modifier
            .size(size)
            .background(color, RoundedCornerShape(roundSize))
            .padding(padding),
    )
}
