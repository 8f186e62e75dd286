package com.example.comiexhibitionhelper.service

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** [dark] in the dark theme, [light] otherwise. */
@Composable
fun smartTheme(dark: Color, light: Color): Color = if (isSystemInDarkTheme()) dark else light

/** This colour in the dark theme, [light] otherwise. */
@JvmName("smartThemeOf")
@Composable
fun Color.smartTheme(light: Color): Color = smartTheme(this, light)
