/*
 * Copies incoming discount records into the Room database inside one transaction. Records whose
 * uuid already matches a stored discount are dropped first. The number left is written to the
 * caller's IntRef before any insert runs, so it counts attempts rather than successes. Each
 * remaining record has its good link resolved to a local id and is inserted with a null id,
 * leaving the database to assign one.
 */
package com.example.comiexhibitionhelper.service

import android.util.Log
import androidx.room.withTransaction
import com.example.comiexhibitionhelper.data.model.SyncDiscount
import kotlin.jvm.internal.Ref

internal suspend fun syncDiscountsToDatabase(
    syncDiscounts: List<SyncDiscount>,
    syncedCount: Ref.IntRef,
    db: AppDatabase
) {
    db.withTransaction {
        // 先获取所有需要处理的优惠信息（去重）
        val discountsToSync = syncDiscounts.mapNotNull { syncDiscount ->
            // 检查是否已存在相同的UUID优惠信息
            val existingDiscount = syncDiscount.uuid?.let { uuid ->
                db.discountDao().findByUUID(uuid)
            }

            // 如果UUID存在但数据库中不存在，或者UUID不存在，则需要同步
            if (existingDiscount == null) {
                // A null uuid skips the lookup, so the record is always kept.
                syncDiscount
            } else {
                null
            }
        }

        // 更新同步计数
        syncedCount.element = discountsToSync.size

        // 同步优惠信息到本地数据库
        discountsToSync.forEach { syncDiscount ->
            try {
                // 首先根据商品UUID查找本地商品ID
                val localGoodId = if (syncDiscount.goodUUID != null) {
                    // When a goodUUID is given but no local good matches, goodId becomes null
                    // rather than falling back to the sent goodId.
                    db.goodDao().findGoodByUUID(syncDiscount.goodUUID)?.id
                } else {
                    syncDiscount.goodId
                }

                // 创建Discount对象
                val discount = com.example.comiexhibitionhelper.data.model.room.Discount(
                    id = null,
                    name = syncDiscount.name,
                    type = syncDiscount.type,
                    groupId = syncDiscount.groupId,
                    conditionPrice = syncDiscount.conditionPrice,
                    goodId = localGoodId,
                    goodNum = syncDiscount.goodNum,
                    reductionPrice = syncDiscount.reductionPrice,
                    isActive = syncDiscount.isActive,
                    remark = syncDiscount.remark,
                    uuid = syncDiscount.uuid
                )

                // 插入优惠信息
                db.discountDao().create(discount)

                Log.d("OrderMode", "成功同步优惠信息: ${syncDiscount.name}")
            } catch (e: Exception) {
                // A failing insert is only logged, the loop moves on, and syncedCount is not
                // lowered.
                Log.e("OrderMode", "同步单个优惠信息失败: ${syncDiscount.name}", e)
            }
        }
    }
}
