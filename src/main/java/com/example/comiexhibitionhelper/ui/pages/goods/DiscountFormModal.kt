/*
 * Builds and shows the add/edit form for a discount, then turns the form's text into a
 * DiscountDto. discountFormModal remembers one MutableState per field and bundles them in
 * DiscountFormState. It returns them with the dialog flag, the id being edited, and reset and edit
 * callbacks, all in DiscountFormModalReturn. The caller passes that bundle to DiscountFormDialog,
 * which reads and writes the same holders and fills its gift dropdown from GoodsModel.goodList. On
 * save, the caller's onSave can call toDiscountDto, which parses the text and keeps only the
 * fields that belong to the chosen type.
 */
package com.example.comiexhibitionhelper.ui.pages.goods

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.comiexhibitionhelper.data.model.Discount
import com.example.comiexhibitionhelper.data.model.DiscountDto
import com.example.comiexhibitionhelper.data.model.Good
import com.example.comiexhibitionhelper.data.model.GoodsModel
import com.example.comiexhibitionhelper.service.smartTheme

@Composable
fun discountFormModal(): DiscountFormModalReturn {
    // Each holder is remembered, so it survives recomposition. Numeric fields are kept as raw text
    // and only parsed in toDiscountDto.
    val name = remember { mutableStateOf("") }
    val type = remember { mutableIntStateOf(1) } // 1=满赠,2=满减
    val conditionPrice = remember { mutableStateOf("") }
    val selectedGood = remember { mutableStateOf<Good?>(null) }
    // The default "1" matches the values restored by reset and by fillForm when a discount has no
    // goodNum.
    val goodNum = remember { mutableStateOf("1") }
    val reductionPrice = remember { mutableStateOf("") }
    val isActive = remember { mutableStateOf(true) }
    val repeatCalculation = remember { mutableStateOf(false) }  // 默认为否
    val remark = remember { mutableStateOf("") }
    
    // The wrapper is rebuilt on each recomposition, but it holds the same remembered holders.
    // Writes through any copy reach the states that the dialog reads.
    val form = DiscountFormState(
        name = name,
        type = type,
        conditionPrice = conditionPrice,
        selectedGood = selectedGood,
        goodNum = goodNum,
        reductionPrice = reductionPrice,
        isActive = isActive,
        repeatCalculation = repeatCalculation,
        remark = remark
    )
    
    // dialogVisible alone decides whether DiscountFormDialog draws anything. editingId is null
    // after reset and holds the discount's id after onEdit, so onSave can tell a new entry from an
    // edit.
    val dialogVisible = remember { mutableStateOf(false) }
    val editingId = remember { mutableStateOf<Int?>(null) }

    // Restores the same defaults as the initial states and clears editingId. It leaves
    // dialogVisible alone, so a caller adding a new discount must reset and then open the dialog
    // itself.
    val reset: () -> Unit = remember(form) {
        {
            form.name.value = ""
            form.type.value = 1
            form.conditionPrice.value = ""
            form.selectedGood.value = null
            form.goodNum.value = "1"
            form.reductionPrice.value = ""
            form.isActive.value = true
            form.repeatCalculation.value = false
            form.remark.value = ""
            editingId.value = null
        }
    }

    // Copies a Discount into the form, turning numbers back into text, records its id and opens
    // the dialog. For example, conditionPrice 100.0 becomes "100.0", a null goodNum becomes "1",
    // and a null reductionPrice becomes "".
    val fillForm: (Discount) -> Unit = remember(form) {
        { discount: Discount ->
            form.name.value = discount.name
            // The type is copied unchecked. A value other than 1 or 2 selects neither radio button
            // and hides both type-specific fields.
            form.type.value = discount.type
            form.conditionPrice.value = discount.conditionPrice.toString()
            // The gift is stored as the discount's own Good object; the dropdown anchor then shows
            // its name.
            form.selectedGood.value = discount.good
            form.goodNum.value = discount.goodNum?.toString() ?: "1"
            form.reductionPrice.value = discount.reductionPrice?.toString() ?: ""
            form.isActive.value = discount.isActive
            form.repeatCalculation.value = discount.repeatCalculation
            form.remark.value = discount.remark ?: ""
            editingId.value = discount.id
            dialogVisible.value = true
        }
    }

    // The holders themselves are returned, not their values, so the caller and the dialog share
    // one live form.
    return DiscountFormModalReturn(
        form = form,
        dialogVisible = dialogVisible,
        resetForm = reset,
        onEdit = fillForm,
        editingDiscountId = editingId
    )
}

@Composable
fun DiscountFormDialog(
    formReturn: DiscountFormModalReturn,
    onSave: () -> Unit
) {
    // viewModel() supplies the GoodsModel from the nearest ViewModelStoreOwner. Its goodList is
    // collected as state so the dropdown recomposes when the list changes.
    val goodsModel: GoodsModel = viewModel()
    val goodList by goodsModel.goodList.collectAsState()

    // While hidden, the dialog content leaves composition. The remembered dropdownExpanded is
    // dropped and starts as false again on the next open.
    if (formReturn.dialogVisible.value) {
        // Tapping outside or pressing back only hides the dialog. Field values stay until reset or
        // fillForm overwrites them.
        AlertDialog(
            onDismissRequest = { formReturn.dialogVisible.value = false },
            confirmButton = {
                Button(onClick = onSave, shape = RoundedCornerShape(4.dp)) {
                    Text("保存")
                }
            },
            dismissButton = {
                Button(
                    onClick = { formReturn.dialogVisible.value = false },
                    shape = RoundedCornerShape(4.dp)
                ) {
                    Text("取消")
                }
            },
            title = { Text("优惠") },
            text = {
                Column(
                    modifier = Modifier
                        .verticalScroll(rememberScrollState())
                        .fillMaxWidth()
                ) {
                    // Name
                    OutlinedTextField(
                        value = formReturn.form.name.value,
                        onValueChange = { formReturn.form.name.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("优惠名称") }
                    )
                    
                    Spacer(modifier = Modifier.height(16.dp))
                    
                    // Type selection
                    Text("优惠类型", style = MaterialTheme.typography.labelMedium)
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(16.dp)
                    ) {
                        // The whole row is selectable and the RadioButton has a null onClick. A
                        // tap is handled once by the row, and accessibility treats the row as one
                        // radio item.
                        Row(
                            modifier = Modifier
                                .selectable(
                                    selected = formReturn.form.type.value == 1,
                                    onClick = { formReturn.form.type.value = 1 },
                                    role = Role.RadioButton
                                ),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            RadioButton(
                                selected = formReturn.form.type.value == 1,
                                onClick = null
                            )
                            Text("满赠", modifier = Modifier.padding(start = 4.dp))
                        }
                        Row(
                            modifier = Modifier
                                .selectable(
                                    selected = formReturn.form.type.value == 2,
                                    onClick = { formReturn.form.type.value = 2 },
                                    role = Role.RadioButton
                                ),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            RadioButton(
                                selected = formReturn.form.type.value == 2,
                                onClick = null
                            )
                            Text("满减", modifier = Modifier.padding(start = 4.dp))
                        }
                    }
                    
                    Spacer(modifier = Modifier.height(16.dp))
                    
                    // Condition price
                    OutlinedTextField(
                        value = formReturn.form.conditionPrice.value,
                        onValueChange = { formReturn.form.conditionPrice.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("满足金额") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal)
                    )
                    
                    Spacer(modifier = Modifier.height(16.dp))
                    
                    // Type-specific fields
                    if (formReturn.form.type.value == 1) {
                        // 满赠 - Good selection
                        var dropdownExpanded by remember { mutableStateOf(false) }
                        ExposedDropdownMenuBox(
                            expanded = dropdownExpanded,
                            onExpandedChange = { dropdownExpanded = !dropdownExpanded }
                        ) {
                            // The read-only field acts as the menu anchor and shows the selected
                            // good's name, or the placeholder when none is chosen. Its empty
                            // onValueChange is never used because the field cannot be edited.
                            TextField(
                                value = formReturn.form.selectedGood.value?.name ?: "选择赠送商品",
                                onValueChange = { },
                                modifier = Modifier
                                    .menuAnchor(MenuAnchorType.PrimaryEditable)
                                    .fillMaxWidth(),
                                readOnly = true,
                                trailingIcon = {
                                    ExposedDropdownMenuDefaults.TrailingIcon(expanded = dropdownExpanded)
                                }
                            )
                            ExposedDropdownMenu(
                                expanded = dropdownExpanded,
                                onDismissRequest = { dropdownExpanded = false }
                            ) {
                                // Each item shows name and price. Picking one stores that Good and
                                // closes the menu. An empty goodList opens a menu with no items.
                                goodList.forEach { good ->
                                    DropdownMenuItem(
                                        text = { Text(good.name + " - ¥" + good.price) },
                                        onClick = {
                                            formReturn.form.selectedGood.value = good
                                            dropdownExpanded = false
                                        }
                                    )
                                }
                            }
                        }
                        
                        Spacer(modifier = Modifier.height(8.dp))
                        // Good number
                        OutlinedTextField(
                            value = formReturn.form.goodNum.value,
                            onValueChange = { formReturn.form.goodNum.value = it },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("赠送数量") },
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                        )
                    }
                    
                    // Shown only for type 2. Its text is parsed to a Double in toDiscountDto, and
                    // invalid input gives null.
                    if (formReturn.form.type.value == 2) {
                        // 满减 - Reduction price
                        OutlinedTextField(
                            value = formReturn.form.reductionPrice.value,
                            onValueChange = { formReturn.form.reductionPrice.value = it },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("减免金额") },
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal)
                        )
                    }
                    
                    Spacer(modifier = Modifier.height(16.dp))
                    
                    // Active status
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text("启用优惠")
                        // Writes straight to isActive, which toDiscountDto copies unchanged.
                        Switch(
                            checked = formReturn.form.isActive.value,
                            onCheckedChange = { formReturn.form.isActive.value = it }
                        )
                    }
                    
                    Spacer(modifier = Modifier.height(16.dp))
                    
                    // RepeatCalculation
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text("重复计算")
                        // Starts off for a new form, because both the initial state and reset set
                        // it to false.
                        Switch(
                            checked = formReturn.form.repeatCalculation.value,
                            onCheckedChange = { formReturn.form.repeatCalculation.value = it }
                        )
                    }
                    
                    Spacer(modifier = Modifier.height(16.dp))

                    // Remark
                    OutlinedTextField(
                        value = formReturn.form.remark.value,
                        onValueChange = { formReturn.form.remark.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("备注") },
                        maxLines = 3
                    )
                }
            },
            containerColor = smartTheme(
                MaterialTheme.colorScheme.surface,
                Color.White
            )
        )
    }
}

/**
 * Converts the text fields with lenient parsing and nulls out fields from the other type. For
 * example, type 2 with conditionPrice "abc" and reductionPrice "20" gives conditionPrice 0.0,
 * reductionPrice 20.0, and null goodId and goodNum. Type 1 with goodNum "x" and no good selected
 * gives null goodId and goodNum, and a null reductionPrice.
 */
fun DiscountFormState.toDiscountDto(): DiscountDto {
    return DiscountDto(
        name = name.value,
        type = type.value,
        conditionPrice = conditionPrice.value.toDoubleOrNull() ?: 0.0,
        goodId = if (type.value == 1) selectedGood.value?.id else null,
        goodNum = if (type.value == 1) goodNum.value.toIntOrNull() else null,
        reductionPrice = if (type.value == 2) reductionPrice.value.toDoubleOrNull() else null,
        isActive = isActive.value,
        remark = remark.value.takeIf { it.isNotEmpty() },
        repeatCalculation = repeatCalculation.value
    )
}
