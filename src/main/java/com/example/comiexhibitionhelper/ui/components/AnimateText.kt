/*
 * Shows a value as text. When animate is true, AnimatedContent is keyed by the value's string
 * form, so a change such as 9 to 10 slides the new text up from below while the old text leaves
 * upward.
 */
package com.example.comiexhibitionhelper.ui.components

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit

/** Shows [target] (a number or a text); with [animate], a new value slides in over the old. */
@Composable
fun AnimateText(
    target: Any,
    color: Color = Color.Unspecified,
    fontSize: TextUnit = TextUnit.Unspecified,
    fontWeight: FontWeight? = null,
    animate: Boolean = true,
) {
    // Without animation, the text is drawn plainly and no transition state is kept.
    if (!animate) {
        Text(target.toString(), color = color, fontSize = fontSize, fontWeight = fontWeight)
        return
    }
    // targetState is the string, so targets with the same toString, such as 5 and "5", do not
    // animate.
    AnimatedContent(
        targetState = target.toString(),
        transitionSpec = { slideInVertically { it } togetherWith slideOutVertically { -it } },
        label = "animateText",
    ) {
        Text(it, color = color, fontSize = fontSize, fontWeight = fontWeight)
    }
}
