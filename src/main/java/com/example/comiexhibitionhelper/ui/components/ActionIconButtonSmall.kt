/*
 * Draws a compact 30dp-high Material 3 button that shows an icon, or a small spinner while
 * loading, followed by optional text. The loading flag drives both a crossfade between icon and
 * spinner and an extra gap before the text, and the type picks the default container color.
 */
package com.example.comiexhibitionhelper.ui.components

import androidx.compose.animation.Crossfade
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
fun ActionIconButtonSmall(
    modifier: Modifier = Modifier,
    text: String? = null,
    icon: ImageVector,
    loading: Boolean = false,
    enabled: Boolean = true,
    type: ActionIconButtonSmallType = ActionIconButtonSmallType.Primary,
    colors: ButtonColors = ButtonDefaults.buttonColors(
        containerColor = when (type) {
            // The type only affects the default colors, so a caller who passes its own colors
            // makes type irrelevant.
            ActionIconButtonSmallType.Primary -> MaterialTheme.colorScheme.primary
            ActionIconButtonSmallType.Warning -> ActionIconButtonSmallType.Warning.color
        }
    ),
    shape: Shape = ButtonDefaults.shape,
    contentPadding: PaddingValues = PaddingValues(horizontal = 12.dp, vertical = 3.dp),
    endPadding: Dp = 12.dp,
    onClick: () -> Unit = {}
) {
    // The fixed height and endPadding go on the modifier, separate from contentPadding, which only
    // insets the button's content.
    Button(
        onClick = onClick,
        modifier = modifier
            .height(30.dp)
            .padding(end = endPadding),
        enabled = enabled,
        shape = shape,
        colors = colors,
        contentPadding = contentPadding,

        ) {
        // When loading changes, Crossfade animates between spinner and icon.
        Crossfade(loading, label = "actionIconButtonLoading") {
            if (it) {
                CircularProgressIndicator(
                    modifier = Modifier
                        .size(16.dp),
                    strokeWidth = 1.5.dp
                )
            } else {
                Icon(
                    imageVector = icon,
                    contentDescription = null,
                    modifier = Modifier
                        .size(20.dp)
                        .padding(end = if (text.isNullOrEmpty()) 0.dp else 4.dp)
                )
            }
        }
        if (loading) {
            // The spinner has no end padding of its own, so this 6dp gap stands in for it, even
            // when there is no text.
            Spacer(modifier = Modifier.padding(end = 6.dp))
        }
        // A null text shows no label, but an empty string still creates a Text.
        text?.let { Text(text = it) }
    }
}
