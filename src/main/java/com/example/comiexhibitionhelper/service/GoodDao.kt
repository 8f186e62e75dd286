package com.example.comiexhibitionhelper.service

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import com.example.comiexhibitionhelper.data.model.room.Good

@Dao
interface GoodDao {
  @Query("SELECT * FROM Good WHERE uuid = :uuid LIMIT 1")
  suspend fun findGoodByUUID(uuid: String): Good?

  /** Returns the new row id. */
  @Insert suspend fun createGood(good: Good): Long

  @Query("SELECT * FROM Good") suspend fun findAllGoods(): List<Good>
}
