package com.example.comiexhibitionhelper.ui.components

import androidx.compose.ui.graphics.Color
import com.example.comiexhibitionhelper.data.static_.StaticColors

/** The look of an ActionIconButtonSmall: the theme's primary colour, or a warning. */
enum class ActionIconButtonSmallType(val color: Color) {
    Primary(Color(0xFF3F51B5)),
    Warning(StaticColors.Warning.value),
}
