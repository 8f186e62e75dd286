/*
 * Groups a discount form's field state with shared dialog-visibility and editing-id holders, plus
 * callbacks that reset the form or begin editing a Discount.
 */
package com.example.comiexhibitionhelper.ui.pages.goods

import androidx.compose.runtime.MutableState
import com.example.comiexhibitionhelper.data.model.Discount

data class DiscountFormModalReturn(
    val form: DiscountFormState,
    val dialogVisible: MutableState<Boolean>,
    val resetForm: () -> Unit,
    val onEdit: (Discount) -> Unit,
    val editingDiscountId: MutableState<Int?>
)
