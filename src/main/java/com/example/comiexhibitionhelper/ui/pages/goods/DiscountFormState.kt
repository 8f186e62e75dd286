/*
 * Holds each discount form field in its own Compose MutableState, so a write to one field
 * recomposes only that field's readers.
 */
package com.example.comiexhibitionhelper.ui.pages.goods

import androidx.compose.runtime.MutableState
import com.example.comiexhibitionhelper.data.model.Good

/**
 * The price and quantity fields are typed as String rather than numbers.
 */
data class DiscountFormState(
    val name: MutableState<String>,
    val type: MutableState<Int>,
    val conditionPrice: MutableState<String>,
    val selectedGood: MutableState<Good?>,
    val goodNum: MutableState<String>,
    val reductionPrice: MutableState<String>,
    val isActive: MutableState<Boolean>,
    val repeatCalculation: MutableState<Boolean>,
    val remark: MutableState<String>
)
