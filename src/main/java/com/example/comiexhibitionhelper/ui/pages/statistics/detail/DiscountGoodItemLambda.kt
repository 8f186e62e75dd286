/*
 * Wraps one DiscountTicketGood in a composable function object so it can be passed wherever a
 * no-argument composable is expected.
 */
package com.example.comiexhibitionhelper.ui.pages.statistics.detail

import androidx.compose.runtime.Composable
import com.example.comiexhibitionhelper.data.model.DiscountTicketGood

// ① 构造时把“单个优惠券数据”塞给它
internal class DiscountGoodItemLambda(
    private val discountGood: DiscountTicketGood
) : @Composable () -> Unit {
    /**
     * The good is fixed at construction, so every call renders the same item.
     */
    @Composable
    override fun invoke() {
        // ② 在组合期真正渲染 UI
        DiscountTicketGoodDetailItem(discountGood)
    }
}
