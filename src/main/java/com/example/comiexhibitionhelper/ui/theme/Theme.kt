/*
 * Defines the app's light and dark color schemes and applies one through MaterialTheme. Only
 * primary, secondary and tertiary are set; all other roles keep the defaults of lightColorScheme
 * and darkColorScheme.
 */
package com.example.comiexhibitionhelper.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private val LightColors = lightColorScheme(
    primary = Color(0xFF3F51B5),
    secondary = Color(0xFF00897B),
    tertiary = Color(0xFFE64A19),
)

private val DarkColors = darkColorScheme(
    primary = Color(0xFF9FA8DA),
    secondary = Color(0xFF80CBC4),
    tertiary = Color(0xFFFFAB91),
)

/** The app's Material 3 theme, light or dark as the system is. */
@Composable
fun ComiExhibitionHelperTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit = {},
) {
    // darkTheme reads the system setting by default, so a caller passing it explicitly overrides
    // the system.
    MaterialTheme(colorScheme = if (darkTheme) DarkColors else LightColors, content = content)
}
