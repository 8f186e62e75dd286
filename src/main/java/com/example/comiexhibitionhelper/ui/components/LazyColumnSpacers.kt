package com.example.comiexhibitionhelper.ui.components

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** A list row with a gap above it; the first row gets a gap from the list's top too. */
@Composable
fun LazyColumnSpacers(index: Int, content: @Composable () -> Unit) {
    Spacer(Modifier.height(if (index == 0) 10.dp else 6.dp))
    content()
}
