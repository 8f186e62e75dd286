/*
 * Shows the order confirmation only while the caller-owned show state is true. Both an outside tap
 * and the single button call onDismiss, and nothing here sets show back to false, so the caller
 * has to.
 */
package com.example.comiexhibitionhelper.ui.components

import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import com.example.comiexhibitionhelper.data.static_.StaticColors
import com.example.comiexhibitionhelper.service.priceFormatNumber

/**
 * 下单成功: the order number, the amount to pay and the payment QR at [imageUri] (none when it is
 * null), while [show] holds.
 */
@Composable
fun OrderSuccessDialog(
    show: MutableState<Boolean>,
    total: Double,
    orderNumber: Int,
    imageUri: Uri?,
    onDismiss: () -> Unit,
) {
    if (!show.value) return
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("完成") } },
        title = { Text("下单成功") },
        text = {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text("单号: $orderNumber", fontSize = 5.em, fontWeight = FontWeight.Bold)
                Text(
                    "应付: ¥${total.priceFormatNumber()}",
                    color = StaticColors.PriceHighlight.value,
                    fontSize = 5.em,
                    fontWeight = FontWeight.Bold,
                )
                if (imageUri != null) {
                    // The payment QR is loaded through GoodImage from the URI's string form, so an
                    // unreadable URI shows the grey placeholder; the prompt to scan still appears
                    // in that case.
                    GoodImage(imageUri.toString(), 240.dp, 6.dp, Modifier.padding(top = 12.dp))
                    Text("请扫码付款")
                }
            }
        },
    )
}
