/*
 * Turns horizontal drags on its content into a quantity, one step per 40 dp converted to pixels
 * for the current density. The gesture handler is keyed only on step, so it survives
 * recompositions. It reads value and max through rememberUpdatedState to see their latest values.
 */
package com.example.comiexhibitionhelper.ui.components

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp

/**
 * Swiping [content] sideways changes a quantity: each 40 dp to the right adds one, to the left
 * takes one, within [min]..[max]. [onQuantityChange] follows the swipe; [onValueChange] gets the
 * result when the finger lifts.
 */
@Composable
fun SwipeableQuantityAdjuster(
    onValueChange: (Int) -> Unit,
    value: Int,
    min: Int,
    max: Int,
    onQuantityChange: (Int) -> Unit = {},
    content: @Composable () -> Unit,
) {
    val step = with(LocalDensity.current) { 40.dp.toPx() }
    val current by rememberUpdatedState(value)
    val limit by rememberUpdatedState(max)
    Box(
        modifier = Modifier.pointerInput(step) {
            var dragged = 0f
            var quantity = 0
            detectHorizontalDragGestures(
                onDragStart = { dragged = 0f; quantity = current },
                onDragEnd = { if (quantity != current) onValueChange(quantity) },
                onDragCancel = { onQuantityChange(current) },
            ) { change, amount ->
                change.consume()
                dragged += amount
                // The upper bound is limit + current, so max counts what can still be added. For
                // example, with value 2, max 3, min 1 and a 130 dp drag to the right, 3.25 steps
                // truncate to 3, giving 5. A drag must pass a full 40 dp before anything changes.
                val next = (current + (dragged / step).toInt()).coerceIn(min, maxOf(min, limit + current))
                if (next != quantity) {
                    quantity = next
                    onQuantityChange(next)
                }
            }
        },
    ) { content() }
}
