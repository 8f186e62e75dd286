/*
 * Holds the state of the add/edit good dialog and draws that dialog. goodFormModal creates the
 * remembered field states once and returns them with a reset and an onEdit that fills them from a
 * Good and shows the dialog. FormDialog reads the same GoodForm, checks the name and price, and
 * hands saving to the caller's onSubmit. A picked picture is copied into the app's files, and only
 * its path is kept in the form.
 */
package com.example.comiexhibitionhelper.ui.pages.goods

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import com.drake.net.scope.AndroidScope
import com.example.comiexhibitionhelper.data.model.GlobalStore
import com.example.comiexhibitionhelper.data.model.Good
import com.example.comiexhibitionhelper.data.model.Tag
import com.example.comiexhibitionhelper.data.model.TicketsModel
import com.example.comiexhibitionhelper.service.DatabaseType
import com.example.comiexhibitionhelper.service.priceFormat
import com.example.comiexhibitionhelper.service.smartTheme
import com.example.comiexhibitionhelper.ui.components.GoodImage
import com.example.comiexhibitionhelper.ui.components.useAndroidScope
import java.io.File
import java.util.UUID

/** The good form's fields: price and stock as typed, the chosen tags, and the picture's file path. */
data class GoodForm(
    val name: MutableState<String>,
    val price: MutableState<TextFieldValue>,
    val stock: MutableState<TextFieldValue>,
    val remark: MutableState<String>,
    val tags: SnapshotStateList<Tag>,
    val uuid: MutableState<String?>,
    val img: MutableState<String?>,
)

/** The form, whether its dialog shows, a reset to empty, and onEdit, which fills it from a good and opens it. */
data class GoodFormModalReturn(
    val form: GoodForm,
    val visible: MutableState<Boolean>,
    val reset: () -> Unit,
    val onEdit: (Good) -> Unit,
)

@Composable
fun goodFormModal(): GoodFormModalReturn {
    /**
     * remember keeps one GoodForm for the life of the caller's composition, so reset, onEdit and
     * the dialog all write the same states.
     */
    val form = remember {
        GoodForm(
            mutableStateOf(""), mutableStateOf(TextFieldValue()), mutableStateOf(TextFieldValue()),
            mutableStateOf(""), mutableStateListOf(), mutableStateOf(null), mutableStateOf(null),
        )
    }
    val visible = remember { mutableStateOf(false) }
    /**
     * Clears every field but leaves visible alone, so the caller decides whether the dialog opens.
     */
    val reset: () -> Unit = remember(form) {
        {
            form.name.value = ""
            form.price.value = TextFieldValue()
            form.stock.value = TextFieldValue()
            form.remark.value = ""
            form.tags.clear()
            form.uuid.value = null
            form.img.value = null
        }
    }
    /**
     * Keyed on form, which does not change, so the same lambda is kept across recompositions.
     */
    val onEdit: (Good) -> Unit = remember(form) {
        { good ->
            form.name.value = good.name
            // The fields hold text, so price goes through priceFormat and stock through toString;
            // a null remark becomes an empty string.
            form.price.value = TextFieldValue(priceFormat(good.price))
            form.stock.value = TextFieldValue(good.stock.toString())
            form.remark.value = good.remark ?: ""
            // Tags are replaced, not merged: clear runs and then addAll, and a null tag list gives
            // no tags.
            form.tags.clear()
            form.tags.addAll(good.tags.orEmpty())
            form.uuid.value = good.uuid
            form.img.value = good.img
            visible.value = true
        }
    }
    return GoodFormModalReturn(form, visible, reset, onEdit)
}

/** Copies a picked picture into the app's files, so the good keeps it; its path, or null when it can't be read. */
private fun Context.copyGoodImage(uri: Uri): String? = runCatching {
    // Each pick gets a new random file name under filesDir/goods, so it does not overwrite an
    // earlier picture; mkdirs creates the folder on first use.
    val file = File(File(filesDir, "goods").apply { mkdirs() }, "${UUID.randomUUID()}.img")
    // A null stream fails the !! check, and any read or write failure throws; runCatching turns
    // both into a null result.
    contentResolver.openInputStream(uri)!!.use { input -> file.outputStream().use { input.copyTo(it) } }
    file.path
}.getOrNull()

/**
 * The add/edit dialog of [ret]'s form. The stock field shows when [withStock] (a set good's stock
 * follows its parts); tags only with the remote database, which keeps them. Saving checks the name
 * and price, then runs [onSubmit], which closes the dialog when it is done.
 */
@Composable
fun FormDialog(ret: GoodFormModalReturn, ticketsModel: TicketsModel, withStock: Boolean, onSubmit: () -> AndroidScope) {
    // Returning early drops the states remembered below, so each opening starts with tried false
    // and an empty new-tag field.
    if (!ret.visible.value) return
    val form = ret.form
    val context = LocalContext.current
    val tagList by ticketsModel.fullTagList.collectAsState()
    val tried = remember { mutableStateOf(false) }
    val newTag = remember { mutableStateOf("") }
    // useAndroidScope gives a saving flag, which disables the save button below, and submit, which
    // is called once the checks pass.
    val (saving, submit) = useAndroidScope(onSubmit)
    // tried stays false until the first save tap, so an empty form shows no errors when it opens.
    // The price must parse as a Double: "12.5" passes, while "" or "12,5" fails.
    val nameError = tried.value && form.name.value.isBlank()
    val priceError = tried.value && form.price.value.text.toDoubleOrNull() == null
    // A cancelled pick gives a null uri and a failed copy a null path; in both cases img keeps its
    // earlier value.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { context.copyGoodImage(it) }?.let { form.img.value = it }
    }
    // Cancel and tapping outside only hide the dialog; the form keeps its values until reset or
    // onEdit runs.
    AlertDialog(
        onDismissRequest = { ret.visible.value = false },
        confirmButton = {
            Button(enabled = !saving.value, shape = RoundedCornerShape(4.dp), onClick = {
                tried.value = true
                if (form.name.value.isNotBlank() && form.price.value.text.toDoubleOrNull() != null) submit()
            }) { Text("保存") }
        },
        dismissButton = {
            Button(onClick = { ret.visible.value = false }, shape = RoundedCornerShape(4.dp)) { Text("取消") }
        },
        title = { Text("商品编辑") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState()).fillMaxWidth()) {
                OutlinedTextField(
                    value = form.name.value,
                    onValueChange = { form.name.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("商品名称") },
                    isError = nameError,
                    supportingText = if (nameError) {{ Text("请输入商品名称") }} else null,
                )
                OutlinedTextField(
                    value = form.price.value,
                    onValueChange = { form.price.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("价格") },
                    isError = priceError,
                    supportingText = if (priceError) {{ Text("请输入有效的价格") }} else null,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                )
                // When withStock is false the field is hidden, but form.stock keeps its value.
                if (withStock) OutlinedTextField(
                    value = form.stock.value,
                    onValueChange = { form.stock.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("库存") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                )
                OutlinedTextField(
                    value = form.remark.value,
                    onValueChange = { form.remark.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("备注") },
                    maxLines = 3,
                )
                if (GlobalStore.databaseType.value == DatabaseType.Remote.value) {
                    // The chips show the names from fullTagList plus the form's own tags, without
                    // repeats, so a tag just added shows even when the full list lacks it. A tap
                    // toggles by name: removeAll returns false when no tag had that name, and only
                    // then is a new Tag added. For example, tapping a chosen "A" removes it, and
                    // tapping it again adds Tag("A").
                    FlowRow(Modifier.fillMaxWidth().padding(top = 8.dp)) {
                        (tagList + form.tags).map { it.name }.distinct().forEach { name ->
                            FilterChip(
                                selected = form.tags.any { it.name == name },
                                onClick = {
                                    if (!form.tags.removeAll { it.name == name }) form.tags.add(Tag(name))
                                },
                                label = { Text(name) },
                                modifier = Modifier.padding(end = 6.dp),
                            )
                        }
                    }
                    // The add icon trims the typed name and adds it only when it is non-empty and
                    // not already chosen, then clears the field either way. So "  A " adds
                    // Tag("A") once, and a second "A" is ignored.
                    OutlinedTextField(
                        value = newTag.value,
                        onValueChange = { newTag.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("新标签") },
                        trailingIcon = {
                            IconButton(onClick = {
                                val name = newTag.value.trim()
                                if (name.isNotEmpty() && form.tags.none { it.name == name }) form.tags.add(Tag(name))
                                newTag.value = ""
                            }) { Icon(Icons.Filled.Add, contentDescription = "添加标签") }
                        },
                    )
                }
                Spacer(Modifier.height(8.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Shows form.img, which is either the good's stored picture or the copy just
                    // made by copyGoodImage.
                    GoodImage(form.img.value, 64.dp, 6.dp)
                    TextButton(onClick = { picker.launch("image/*") }) { Text("选择图片") }
                }
            }
        },
        containerColor = smartTheme(MaterialTheme.colorScheme.surface, Color.White),
    )
}
