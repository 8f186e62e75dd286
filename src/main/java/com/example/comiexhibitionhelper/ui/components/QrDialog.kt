package com.example.comiexhibitionhelper.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp
import com.example.comiexhibitionhelper.data.model.GlobalStore
import com.example.comiexhibitionhelper.data.model.SyncGood
import com.example.comiexhibitionhelper.service.formatDate
import com.example.comiexhibitionhelper.service.generateCodeBitmap
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/** The QR of [content], or a note when it holds too much for one QR. */
@Composable
private fun QrImage(content: String) {
    val bitmap = remember(content) { generateCodeBitmap(content) }
    if (bitmap != null) Image(bitmap.asImageBitmap(), "二维码", Modifier.size(260.dp))
    else Text("内容过多，无法生成二维码")
}

/**
 * 单据二维码: a JSON object {"id", "date", "goods": [[name, number], …], "state", "type"}; the id
 * carries the QR prefix (GlobalStore.getQrcodePrefix) unless [withPrefix] is false (an id that has it
 * already). A snapshot is taken in from it; [state] and [type] are null for a ticket.
 */
@Composable
fun QrDialog(
    id: String,
    date: String,
    ticketGoods: List<Array<String>>,
    state: String? = null,
    type: String? = null,
    withPrefix: Boolean = true,
    onDismissRequest: () -> Unit,
) {
    val qrId = GlobalStore.getQrcodePrefix(withPrefix) + id
    val content = buildJsonObject {
        put("id", qrId)
        put("date", date)
        putJsonArray("goods") { ticketGoods.forEach { row -> addJsonArray { row.forEach { add(it) } } } }
        put("state", state)
        put("type", type)
    }.toString()
    AlertDialog(
        onDismissRequest = onDismissRequest,
        confirmButton = { TextButton(onClick = onDismissRequest) { Text("关闭") } },
        title = { Text("单号: $qrId") },
        text = {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                QrImage(content)
                Text(runCatching { formatDate(date) }.getOrDefault(date))
            }
        },
    )
}

/** 商品二维码: the chosen goods as a JSON list of SyncGood, which syncGoodsViaQr takes in on another device. */
@Composable
fun GoodQrDialog(goods: List<SyncGood>, onDismiss: () -> Unit) {
    val content = remember(goods) { Json.encodeToString(goods) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("关闭") } },
        title = { Text("商品二维码") },
        text = {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                QrImage(content)
                Text("共 ${goods.size} 件商品")
            }
        },
    )
}
