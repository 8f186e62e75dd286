/*
 * Moves the goods list to and from a CSV document that the user picks with the system file picker.
 * Export renders the goods model's current list with goodsToCsv, which escapes each cell through
 * csvCell, and writes it after a UTF-8 byte-order mark. Import reads the document, strips that
 * mark, splits the text with parseCsv and builds goods in csvToGoods by looking up columns by
 * header name. The parsed goods are encoded as JSON and passed to the goods model's QR sync, whose
 * success callback reloads goods and tags and resets the tickets model.
 */
package com.example.comiexhibitionhelper.ui.pages.goods

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import com.drake.net.netJson
import com.example.comiexhibitionhelper.data.model.Good
import com.example.comiexhibitionhelper.data.model.GoodsModel
import com.example.comiexhibitionhelper.data.model.SyncGood
import com.example.comiexhibitionhelper.data.model.TicketsModel
import com.example.comiexhibitionhelper.ui.components.SnackbarType
import com.example.comiexhibitionhelper.ui.components.UseMessageParams
import kotlinx.coroutines.Job

/** Starts the goods' export to a CSV file, and their import from one; each asks for the file first. */
data class UseCsvReturn(val exportCsvHandler: () -> Unit, val importCsvHandler: () -> Unit)

/**
 * Header order of the export; import finds each column by its name, so reordering is harmless but
 * renaming a column breaks the import of older files.
 */
private val columns = listOf("id", "name", "price", "stock", "tags", "setIds", "remark", "uuid")

/**
 * Quotes a cell only when it holds a comma, quote, CR or LF, doubling each inner quote: say "hi"
 * becomes "say ""hi""" while abc stays abc.
 */
private fun csvCell(value: String) =
    if (value.any { it == ',' || it == '"' || it == '\n' || it == '\r' }) "\"${value.replace("\"", "\"\"")}\"" else value

/** One line a good, under a header line; a good's tags are joined by commas in one cell. */
private fun goodsToCsv(goods: List<Good>) = (listOf(columns) + goods.map { good ->
    listOf(
        good.id.toString(), good.name, good.price.toString(), good.stock.toString(),
        good.tags.orEmpty().joinToString(",") { it.name }, good.setIds ?: "", good.remark ?: "", good.uuid ?: "",
    )
}).joinToString("\r\n", postfix = "\r\n") { row -> row.joinToString(",", transform = ::csvCell) }

/**
 * Walks the text one character at a time, with quoted tracking whether it is inside quotes, where
 * commas and line breaks belong to the cell. A CR outside quotes matches no branch and is dropped,
 * so CRLF and LF both end a row, and rows whose cells are all empty are skipped.
 */
private fun parseCsv(text: String): List<List<String>> {
    val rows = mutableListOf<List<String>>()
    var row = mutableListOf<String>()
    val cell = StringBuilder()
    var quoted = false
    var i = 0
    while (i < text.length) {
        val c = text[i]
        when {
            // A doubled quote inside quotes is one literal quote, and the second one is skipped:
            // "a""b" yields a"b.
            quoted && c == '"' && text.getOrNull(i + 1) == '"' -> cell.append('"').also { i++ }
            // A lone quote opens or closes quoting and is never added to the cell.
            c == '"' -> quoted = !quoted
            quoted || (c != ',' && c != '\n' && c != '\r') -> cell.append(c)
            c == ',' -> row += cell.toString().also { cell.clear() }
            c == '\n' -> {
                row += cell.toString().also { cell.clear() }
                // Blank lines, and lines that hold only commas, add no row.
                if (row.any { it.isNotEmpty() }) rows += row
                row = mutableListOf()
            }
        }
        i++
    }
    // Keeps a last row that has no line break after it; after a trailing CRLF this row is empty
    // and dropped.
    row += cell.toString()
    if (row.any { it.isNotEmpty() }) rows += row
    return rows
}

/** The goods of a CSV file as goodsToCsv writes it (columns found by the header's names). */
private fun csvToGoods(text: String): List<SyncGood> {
    // Without stripping the mark the exporter writes, the first header name would be the mark
    // followed by id, and the id column would never be found.
    val rows = parseCsv(text.removePrefix("\uFEFF"))
    // Maps header name to column index, keeping the last index if a name repeats; an empty
    // document makes first() throw, which the importer reports as a format error.
    val at = rows.first().withIndex().associate { it.value.trim() to it.index }
    // A missing column, a row too short to reach it, or an empty cell all give null.
    fun List<String>.cell(name: String) = at[name]?.let { getOrNull(it) }?.takeIf { it.isNotEmpty() }
    return rows.drop(1).map { row ->
        SyncGood(
            id = row.cell("id")?.toInt() ?: 0,
            name = row.cell("name")!!,
            price = row.cell("price")!!.toDouble(),
            stock = row.cell("stock")?.toInt() ?: 0,
            tags = row.cell("tags")?.split(",")?.map { it.trim() }.orEmpty(),
            setIds = row.cell("setIds"),
            remark = row.cell("remark"),
            uuid = row.cell("uuid"),
        )
    }
}

/**
 * Goods to and from a CSV file. An imported good whose uuid is known updates that good, any other
 * is added (as goods from a QR are taken in).
 */
@Composable
fun useCsv(messager: ((UseMessageParams) -> Job)?): UseCsvReturn {
    val context = LocalContext.current
    val goodsModel = viewModel<GoodsModel>()
    val ticketsModel = viewModel<TicketsModel>()
    val exporter = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("text/csv")) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        runCatching {
            // Any failure, including a null stream from the resolver, shows the export-failed
            // message instead of crashing.
            context.contentResolver.openOutputStream(uri)!!.use { it.write(("\uFEFF" + goodsToCsv(goodsModel.goodList.value)).toByteArray()) }
        }.onSuccess { messager?.invoke(UseMessageParams("导出成功")) }
            .onFailure { messager?.invoke(UseMessageParams("导出失败", type = SnackbarType.Error)) }
    }
    val importer = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        // Shared by parse failures and the sync's own error path; it ends in Unit so it fits both
        // uses.
        val onError = { messager?.invoke(UseMessageParams("导入失败，文件格式不正确", type = SnackbarType.Error)); Unit }
        val goods = runCatching {
            csvToGoods(context.contentResolver.openInputStream(uri)!!.use { it.readBytes().decodeToString() })
        }.getOrElse { return@rememberLauncherForActivityResult onError() }
        // The goods are encoded to the JSON text the QR sync expects, together with the names of
        // all known tags.
        goodsModel.syncGoodsViaQr(netJson.encodeToString(goods), ticketsModel.fullTagList.value.map { it.name }, onError) {
            messager?.invoke(UseMessageParams("导入成功"))
            goodsModel.getGoodList()
            ticketsModel.getTagList()
            ticketsModel.reset()
        }
    }
    // The export suggests goods.csv as the file name; the import accepts any text type or generic
    // binary data.
    return UseCsvReturn({ exporter.launch("goods.csv") }, { importer.launch(arrayOf("text/*", "application/octet-stream")) })
}
