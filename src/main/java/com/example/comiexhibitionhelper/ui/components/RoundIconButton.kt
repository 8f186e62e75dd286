/*
 * Wraps a Material filled icon button in a fixed 32 dp square with 6 dp corners, and makes the
 * content white whatever container colour the caller passes.
 */
package com.example.comiexhibitionhelper.ui.components

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.layout.size
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

/** A small square icon button filled with [color] (the theme's primary colour by default). */
@Composable
fun RoundIconButton(
    icon: ImageVector,
    modifier: Modifier = Modifier,
    color: Color = MaterialTheme.colorScheme.primary,
    onClick: () -> Unit,
) {
    FilledIconButton(
        onClick = onClick,
        modifier = modifier.size(32.dp),
        shape = RoundedCornerShape(6.dp),
        colors = IconButtonDefaults.filledIconButtonColors(containerColor = color, contentColor = Color.White),
    ) {
        // The 18 dp icon sits centred in the 32 dp button with 7 dp free on each side. It has no
        // content description, so screen readers get no label from it.
        Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp))
    }
}
