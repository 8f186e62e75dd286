/*
 * Declares the Room queries for Discount rows: insert, update and delete, plus lookups by group,
 * id and uuid. Group queries come in an all-rows form and an isActive = 1 form. The
 * DiscountWithGood variants return each discount together with its related goods.
 */
package com.example.comiexhibitionhelper.service

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import com.example.comiexhibitionhelper.data.model.room.Discount
import com.example.comiexhibitionhelper.data.model.room.DiscountWithGood

@Dao
interface DiscountDao {

  /**
   * Returns the row id that Room reports for the inserted row.
   */
  @Insert
  suspend fun create(discount: Discount): Long

  /**
   * Rows are matched by primary key, and the Int returned is the number of rows changed; delete
   * below works the same way.
   */
  @Update suspend fun update(vararg discount: Discount): Int

  @Delete suspend fun delete(vararg discount: Discount): Int

  // 查找指定组内的所有活动
  @Query("SELECT * FROM Discount WHERE groupId = :groupId AND isActive = 1")
  suspend fun findActiveByGroupId(groupId: Int): List<Discount>

  /**
   * Unlike findActiveByGroupId, this also returns inactive rows.
   */
  @Query("SELECT * FROM Discount WHERE groupId = :groupId") suspend fun findAllByGroupId(groupId: Int): List<Discount>

  /**
   * Leaves out rows whose uuid is NULL or empty, which are the rows migration 15→16 fills in.
   */
  @Query("SELECT * FROM Discount WHERE groupId = :groupId AND uuid IS NOT NULL AND uuid != ''")
  suspend fun findAllWithUUIDByGroupId(groupId: Int): List<Discount>

  @Transaction
  @Query("SELECT * FROM Discount WHERE id = :id")
  suspend fun findById(id: Int): Discount?

  @Transaction
  @Query("SELECT * FROM Discount WHERE id = :id")
  suspend fun findWithGoodById(id: Int): DiscountWithGood?

  @Transaction
  @Query("SELECT * FROM Discount WHERE groupId = :groupId AND isActive = 1")
  suspend fun findActiveWithGoodsByGroupId(groupId: Int): List<DiscountWithGood>

  @Transaction
  @Query("SELECT * FROM Discount WHERE groupId = :groupId")
  suspend fun findAllWithGoodsByGroupId(groupId: Int): List<DiscountWithGood>

  /**
   * Returns null when no row matches, and only the first row when several share a uuid.
   */
  @Query("SELECT * FROM Discount WHERE uuid = :uuid LIMIT 1")
  suspend fun findByUUID(uuid: String): Discount?
}
