/*
 * Holds the discount list for the UI and creates, reads, updates and deletes discounts, each
 * through smartRequest with one block that calls the HTTP endpoint under "discounts" and one that
 * uses the discount DAO of GlobalStore.db scoped to GlobalStore.groupId. Each write reloads the
 * list through getDiscountList, the only method that fills the flow. Watchers on the store's
 * address, database and type clear or reload it. calculateDiscounts works only on the current
 * list: it stacks every active discount whose threshold the ticket total meets and merges gifts
 * per discount and good.
 */
package com.example.comiexhibitionhelper.data.model

import android.util.Log
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.toMutableStateList
import androidx.lifecycle.ViewModel
import com.drake.net.Delete
import com.drake.net.Get
import com.drake.net.Post
import com.drake.net.Put
import com.example.comiexhibitionhelper.service.smartRequest
import com.example.comiexhibitionhelper.service.watch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The key falls back from id to uuid to name plus hashCode, then appends the good id: discount id
 * 5 giving good 12 yields "5_12", so repeats of one discount merge while two discounts giving the
 * same good stay separate.
 */
private fun buildGiftKey(discount: Discount, good: Good): String {
    val base = discount.id?.toString() ?: discount.uuid ?: "${discount.name}_${discount.hashCode()}"
    return "${base}_${good.id}"
}

// 用于存储赠品累加的辅助类：保存赠品id、总数量和累加次数
private data class GiftAccumulation(
    val discountId: Int,
    val good: Good,
    val goodId: Int,
    var totalNumber: Int,
    var timesApplied: Int
)

class DiscountVM : ViewModel() {
    /**
     * Replaced wholesale on each load rather than edited in place; the public view is read-only.
     */
    private val _discountList = MutableStateFlow(listOf<Discount>())
    val discountList = _discountList.asStateFlow()

    /**
     * Kept in the ViewModel so the list's scroll position outlives the composable that shows it.
     */
    val discountListState = LazyListState()

    /**
     * Loads once at creation; the watchers below handle later source changes.
     */
    init {
        getDiscountList()
        // Clears first so stale rows from the old address never show; reloads only when the new
        // address, the callback's first argument, is non-empty.
        watch(GlobalStore.remoteDatabaseAddress) { new, _ ->
            clearDiscountList()
            if(new.isNotEmpty()){
                getDiscountList()
            }
        }
        // A different database instance means different rows, so the list is cleared and fetched
        // again.
        watch(GlobalStore.db){ _, _ ->
            clearDiscountList()
            getDiscountList()
        }
        // A type switch only clears the list; nothing here reloads it.
        watch(GlobalStore.databaseType){ _, _ ->
            clearDiscountList()
        }
    }

    // 清空折扣列表
    fun clearDiscountList() {
        _discountList.value = listOf()
    }

    // 获取折扣列表
    fun getDiscountList(
        onSuccess: () -> Unit = {},
        onFinish: () -> Unit = {},
    )=smartRequest({
        // The server's list replaces the flow as returned; both callbacks fire only after the
        // await completes.
        _discountList.value = Get<List<Discount>>("discounts").await()
        onSuccess()
        onFinish()
    },{
        Log.println(Log.INFO,"db","storedb:"+GlobalStore.db.value.toString())
        // Rows come joined with their gift good and filtered to the current group; if the database
        // or DAO is null, only onFinish runs.
        GlobalStore.db.value?.discountDao()?.findAllWithGoodsByGroupId(GlobalStore.groupId.value)
            ?.let {
                // Each joined row is flattened into the shared Discount model, copying the nested
                // good when present.
                _discountList.value = it.map {
                    Discount(
                        it.discount.id,
                        it.discount.name,
                        it.discount.type,
                        groupId = it.discount.groupId,
                        conditionPrice = it.discount.conditionPrice,
                        good = it.good?.let { roomGood -> Good(id = roomGood.id as Int, groupId = roomGood.groupId, name = roomGood.name, price = roomGood.price, stock = roomGood.stock, remark = roomGood.remark,img = roomGood.img, setIds = roomGood.setIds, uuid = roomGood.uuid) },
                        goodId = it.discount.goodId,
                        goodNum = it.discount.goodNum,
                        reductionPrice = it.discount.reductionPrice,
                        isActive = it.discount.isActive,
                        remark = it.discount.remark,
                        uuid = it.discount.uuid,
                        repeatCalculation = it.discount.repeatCalculation
                    )
                }.toMutableStateList()
                onSuccess()
                onFinish()
            } ?:onFinish()
    })

    // 添加折扣
    fun addDiscount(
        discount: DiscountDto,
        onSuccess: (Discount) -> Unit = {},
    ) = smartRequest({
        // The DTO is serialized to a UTF-8 JSON body; the server's created Discount is what
        // onSuccess receives.
        val res: Discount = Post<Discount>("discounts") {
            body = Json.encodeToString(discount).toRequestBody("application/json; charset=utf-8".toMediaType())
        }.await()
        getDiscountList()
        onSuccess(res)
    },{
        // A fresh uuid is generated here because the DTO has none, and the same value is handed
        // back through onSuccess.
        val uuid = java.util.UUID.randomUUID().toString()
        GlobalStore.db.value?.discountDao()?.create(
        com.example.comiexhibitionhelper.data.model.room.Discount(
            name = discount.name,
            type = discount.type,
            groupId = GlobalStore.groupId.value,
            conditionPrice = discount.conditionPrice,
            goodId = discount.goodId,
            goodNum = discount.goodNum,
            reductionPrice = discount.reductionPrice,
            isActive = discount.isActive,
            remark = discount.remark,
            uuid = uuid,
            repeatCalculation = discount.repeatCalculation,
        ))?.let {
            getDiscountList()
            // The value returned by create is converted with toInt and used as the new id of the
            // Discount given to the caller.
            onSuccess(Discount(it.toInt(),discount.name,discount.type,groupId = GlobalStore.groupId.value,conditionPrice = discount.conditionPrice,goodId = discount.goodId,goodNum = discount.goodNum,reductionPrice = discount.reductionPrice,isActive = discount.isActive,remark = discount.remark,uuid = uuid,repeatCalculation = discount.repeatCalculation))
        }

    })

    // 编辑折扣
    fun updateDiscount(
        id: Int,
        discount: DiscountDto,
        onSuccess: (Discount) -> Unit = {},
    ) = smartRequest({
        val res:Discount = Put<Discount>("discounts/${id}") {
            body = Json.encodeToString(discount).toRequestBody("application/json; charset=utf-8".toMediaType())
        }.await()
        getDiscountList()
        onSuccess(res)
    },{
        // The stored uuid is kept when the row exists, so editing does not change a discount's
        // identity; a new one is made only when the lookup returns nothing.
        val uuid = GlobalStore.db.value?.discountDao()?.findById(id)?.uuid ?: java.util.UUID.randomUUID().toString()
        // A full row is written, so every field, including groupId taken from the current group,
        // is overwritten by the DTO's values.
        GlobalStore.db.value?.discountDao()?.update(
            com.example.comiexhibitionhelper.data.model.room.Discount(
                id = id,
                name = discount.name,
                type = discount.type,
                groupId = GlobalStore.groupId.value,
                conditionPrice = discount.conditionPrice,
                goodId = discount.goodId,
                goodNum = discount.goodNum,
                reductionPrice = discount.reductionPrice,
                isActive = discount.isActive,
                remark = discount.remark,
                uuid = uuid,
                repeatCalculation = discount.repeatCalculation,
            )
        )?.let {
            getDiscountList()
            onSuccess(
                Discount(
                id = id,
                name = discount.name,
                type = discount.type,
                groupId = GlobalStore.groupId.value,
                conditionPrice = discount.conditionPrice,
                goodId = discount.goodId,
                goodNum = discount.goodNum,
                reductionPrice = discount.reductionPrice,
                isActive = discount.isActive,
                remark = discount.remark,
                uuid = uuid,
                repeatCalculation = discount.repeatCalculation
            ))
        }
    })

    // 删除折扣
    fun deleteDiscount(
        id: Number,
        onSuccess: (Discount) -> Unit = {},
    ) = smartRequest({
        val res:Discount = Delete<Discount>("discounts/${id}").await()
        getDiscountList()
        onSuccess(res)
    },{
            // Only the id identifies the row here; the empty name, type 1 and 0.0 price merely
            // fill the constructor's required parameters.
            GlobalStore.db.value?.discountDao()?.delete(
                com.example.comiexhibitionhelper.data.model.room.Discount(
                    id as Int,
                    "",
                    1,
                    GlobalStore.groupId.value,
                    0.0
                )
            )?.let {
                getDiscountList()
                // The callback receives the same placeholder values, not the deleted discount's
                // real data.
                onSuccess(
                    Discount(
                    id as Int,
                    "",
                    1,
                    groupId = GlobalStore.groupId.value,
                    conditionPrice = 0.0
                ))
            }

    })

    // 计算折扣和赠品
    fun calculateDiscounts(ticketGoods:List<TicketGood>):DiscountResult{
        // Inactive discounts are skipped before any threshold check.
        val eligibleDiscounts = _discountList.value.filter { it.isActive }
        // Thresholds below are all compared with this one gross total, so one discount's reduction
        // never lowers the amount seen by another.
        val totalPrice = ticketGoods.sumOf { it.good.price * it.number }
        // Insertion order is kept so gift lines come out in the order their discounts are listed.
        val giftMap = LinkedHashMap<String, GiftAccumulation>()
        val appliedDiscounts = mutableListOf<Discount>()
        var totalDiscount = 0.0
        for (discount in eligibleDiscounts) {
            // Repeating discounts fire once per full conditionPrice contained in the total: total
            // 250 with condition 100 passes at 250 and 150, giving times 2 and leaving 50.
            if (discount.repeatCalculation) {
                // 可重复计算：每满一次条件金额就生效一次
                var remainingPrice = totalPrice
                var times = 0
                while (remainingPrice >= discount.conditionPrice) {
                    times++
                    remainingPrice -= discount.conditionPrice
                    when (discount.type) {
                        1 -> if (discount.good != null && discount.goodNum != null) {
                            // 赠送商品，不影响金额
                            val gift = giftMap.getOrPut(buildGiftKey(discount, discount.good)) {
                                GiftAccumulation(discount.id ?: 0, discount.good, discount.good.id, 0, 0)
                            }
                            // Quantities add up per application: goodNum 1 applied twice gives
                            // totalNumber 2 and timesApplied 2.
                            gift.totalNumber = gift.totalNumber + discount.goodNum
                            gift.timesApplied = gift.timesApplied + 1
                        }
                        2 -> if (discount.reductionPrice != null) {
                            // Reductions also add per application, so 20 off applied twice adds
                            // 40.
                            totalDiscount += discount.reductionPrice
                        }
                    }
                }
                // Recorded once however many times it fired, and only if the threshold was met at
                // least once.
                if (times > 0) {
                    appliedDiscounts.add(discount)
                }
            } else if (totalPrice >= discount.conditionPrice) {
                // A non-repeating discount applies at most once when the total reaches its
                // threshold.
                when (discount.type) {
                    1 -> if (discount.good != null && discount.goodNum != null) {
                        // 赠送商品，不影响金额
                        val gift = giftMap.getOrPut(buildGiftKey(discount, discount.good)) {
                            GiftAccumulation(discount.id ?: 0, discount.good, discount.good.id, 0, 0)
                        }
                        gift.totalNumber = gift.totalNumber + discount.goodNum
                        gift.timesApplied = gift.timesApplied + 1
                    }
                    2 -> if (discount.reductionPrice != null) {
                        totalDiscount += discount.reductionPrice
                    }
                }
                // Added whenever the threshold is met, even when the type matches neither branch
                // or its gift or reduction fields are null.
                appliedDiscounts.add(discount)
            }
        }
        // Each accumulated gift becomes one zero-price ticket line; the remark gains a count only
        // when the same discount applied more than once.
        val discountTicketGoods = giftMap.values.map { gift ->
            DiscountTicketGood(
                number = gift.totalNumber,
                good = gift.good,
                goodId = gift.goodId,
                discountId = gift.discountId,
                remark = if (gift.timesApplied > 1) "满赠商品 (共" + gift.timesApplied + "次)" else "满赠商品"
            )
        }
        // The reduction is null rather than 0.0 when no discount subtracted anything.
        return DiscountResult(
            discountTicketGoods,
            totalDiscount.takeIf { it > 0.0 },
            appliedDiscounts
        )

    }
}
