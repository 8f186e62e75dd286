package com.example.comiexhibitionhelper.ui.pages.goods

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.unit.dp
import com.example.comiexhibitionhelper.data.model.DiscountVM
import com.example.comiexhibitionhelper.data.model.Good
import com.example.comiexhibitionhelper.data.model.GoodDto
import com.example.comiexhibitionhelper.data.model.GoodsModel
import com.example.comiexhibitionhelper.data.model.TicketsModel
import com.example.comiexhibitionhelper.ui.components.UseMessageParams
import kotlinx.coroutines.Job

/**
 * Stays null until assigned; every message call uses ?.invoke, so messages are skipped while it is
 * null.
 */
private var messager: ((UseMessageParams) -> Job)? = null

private fun readGoodList(state: State<List<Good>>) = state.value
private fun readAllGoods(state: State<List<Good>>) = state.value
private fun readFilteredGoods(state: State<List<Good>>) = state.value
private fun readPickedGoods(state: State<SnapshotStateList<Good>>) = state.value
private fun readCheckedGoods(state: State<SnapshotStateList<Good>>) = state.value
private fun readSelectedGoods(state: State<SnapshotStateList<Good>>) = state.value
private fun readFlag(state: State<Boolean>) = state.value
private fun readItemFlag(state: State<Boolean>) = state.value

private fun handleGoodPicked(
    onPicked: (String, String, Boolean) -> Unit,
    dialogOpen: MutableState<Boolean>,
    goods: State<SnapshotStateList<Good>>,
) {
    val picked = readSelectedGoods(goods)
    // With several goods selected, the first one that belongs to a set is used
    val selected =
        if (picked.size == 1) {
            picked.first()
        } else {
            // If no selected good has set ids, selected is null and the name falls back to an
            // empty string.
            picked.firstOrNull { !it.setIds.isNullOrEmpty() }
        }
    // The uuid wins over the numeric id. With nothing selected, id.toString() on null yields the
    // text "null".
    val id = selected?.uuid ?: selected?.id.toString()
    val name = selected?.name ?: ""
    onPicked(id, name, true)
    dialogOpen.value = false
}
/**
 * Unparsable price or stock becomes 0.0 or 0. With checkboxes on, the selected ids are joined,
 * e.g. ids 3 and 7 give "3,7"; otherwise null is sent.
 */
private fun submitGoodForm(
    model: GoodsModel,
    form: GoodForm,
    checkboxesOn: State<Boolean>,
    selectedGoods: State<SnapshotStateList<Good>>,
    onDone: () -> Unit,
    dialogOpen: MutableState<Boolean>,
    ticketsModel: TicketsModel,
) = model.addGood(GoodDto(
    form.name.value,
    form.price.value.text.toDoubleOrNull() ?: 0.0,
    form.stock.value.text.toIntOrNull() ?: 0,
    form.remark.value,
    form.tags.map { it.name },
    if (readFlag(checkboxesOn))
        {readSelectedGoods(selectedGoods).joinToString(",") { it.id.toString() }}
        else null,
)){
    onDone()
    dialogOpen.value = false
    // The flag is read again when the callback runs, not when the form was submitted.
    if (readFlag(checkboxesOn)) model.triggerCheckboxes()
    model.getGoodList()
    ticketsModel.getTagList_2()
    ticketsModel.reset()
    messager?.invoke(UseMessageParams("商品已添加", 180.dp))
}
private fun submitDiscountForm(
    form: DiscountFormState,
    discountId: MutableState<Int?>,
    vm: DiscountVM,
    onDone: () -> Unit,
    dialogOpen: MutableState<Boolean>,
) {
    // The dto is built first but sent only after every check below passes.
    val dto = toDiscountDto(form)
    if (form.name.value.isBlank()) {
        messager?.invoke(UseMessageParams("请输入优惠名称", 180.dp))
        return
    }
    // An empty or non-numeric amount parses as 0.0 and is rejected.
    if ((form.conditionPrice.value.toDoubleOrNull() ?: 0.0) <= 0.0) {
        messager?.invoke(UseMessageParams("请输入有效的满足金额", 180.dp))
        return
    }
    when (form.type.value) {
        // Type 1 gives away a good; every other type reduces the price
        1 -> {
            if (form.selectedGood.value == null) {
                messager?.invoke(UseMessageParams("请选择赠送商品", 180.dp))
                return
            }
            if ((form.goodNum.value.toIntOrNull() ?: 0) <= 0) {
                messager?.invoke(UseMessageParams("请输入有效的赠送数量", 180.dp))
                return
            }
        }
        else -> {
            if ((form.reductionPrice.value.toDoubleOrNull() ?: 0.0) <= 0.0) {
                messager?.invoke(UseMessageParams("请输入有效的减免金额", 180.dp))
                return
            }
        }
    }
    // A non-null id means an existing discount is being edited.
    if (discountId.value != null) {
        vm.updateDiscount(discountId.value!!, dto) {
            onDone()
            dialogOpen.value = false
            messager?.invoke(UseMessageParams("优惠已更新", 180.dp))
        }
    } else {
        vm.addDiscount(dto) {
            onDone()
            dialogOpen.value = false
            messager?.invoke(UseMessageParams("优惠已添加", 180.dp))
        }
    }
}
