/*
 * Lays out a button's content as an 18 dp icon and its label; the 4 dp end padding is taken out of
 * that 18 dp box, so the glyph itself is 14 dp wide.
 */
package com.example.comiexhibitionhelper.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

/** A button's icon followed by its text. */
@Composable
fun RowScope.IconButtonContent(text: String, icon: ImageVector) {
    Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp).padding(end = 4.dp))
    Text(text)
}
