package com.example.comiexhibitionhelper.data.static_

import androidx.compose.ui.graphics.Color

/** Colours that mean the same on every page. */
enum class StaticColors(val value: Color) {
  Error(Color(0xFFD32F2F)),
  Warning(Color(0xFFF57C00)),
  Highlight(Color(0xFF1976D2)),
  PriceHighlight(Color(0xFFE64A19)),
}
