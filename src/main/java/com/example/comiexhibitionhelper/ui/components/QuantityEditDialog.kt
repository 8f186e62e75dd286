/*
 * Lets the user type a new quantity, keeping the draft text inside the dialog and checking it
 * again on each recomposition.
 */
package com.example.comiexhibitionhelper.ui.components

import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.text.input.KeyboardType

/**
 * Types a quantity: confirm gives a number from 1 to what is left ([max] more than [value]);
 * remove takes the line out.
 */
@Composable
fun QuantityEditDialog(
    open: Boolean,
    value: Int,
    max: Int,
    onDismiss: () -> Unit,
    onConfirm: (Int) -> Unit,
    onRemove: () -> Unit,
) {
    if (!open) return
    // The draft goes back to the current value whenever value changes.
    val text = remember(value) { mutableStateOf(value.toString()) }
    val number = text.value.toIntOrNull()
    // With value 3 and max 2 the accepted range is 1..5. An empty field or a number too large for
    // Int parses to null and disables confirm, which is why number!! cannot fail there.
    val valid = number != null && number in 1..(value + max)
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("修改数量") },
        text = {
            OutlinedTextField(
                text.value, { text.value = it.filter(Char::isDigit) },
                label = { Text("数量 (最多 ${value + max})") },
                isError = !valid,
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            )
        },
        confirmButton = { TextButton(onClick = { onConfirm(number!!) }, enabled = valid) { Text("确定") } },
        dismissButton = { TextButton(onClick = onRemove) { Text("移除") } },
    )
}
