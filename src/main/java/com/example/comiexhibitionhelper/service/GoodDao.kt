/*
 * Room data access for the Good table: lookups by uuid, group and id, a full listing, and insert,
 * update and delete of rows matched by their id.
 */
package com.example.comiexhibitionhelper.service

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import com.example.comiexhibitionhelper.data.model.room.Good

@Dao
interface GoodDao {
  /**
   * When several rows share a uuid, one of them comes back; null when none match.
   */
  @Query("SELECT * FROM Good WHERE uuid = :uuid LIMIT 1")
  suspend fun findGoodByUUID(uuid: String): Good?

  @Query("SELECT * FROM Good WHERE groupId = :groupId")
  suspend fun findAllByGroupId(groupId: Int): List<Good>

  @Query("SELECT * FROM Good WHERE id = :id")
  suspend fun findById(id: Int): Good?

  /** Returns the new row id. */
  @Insert suspend fun create(good: Good): Long

  @Update suspend fun update(vararg good: Good): Int

  @Delete suspend fun delete(vararg good: Good): Int

  @Query("SELECT * FROM Good") suspend fun findAllGoods(): List<Good>
}
