package com.example.comiexhibitionhelper.service

import androidx.room.Dao
import androidx.room.Query
import com.example.comiexhibitionhelper.data.model.room.Good

@Dao
interface GoodDao {
  @Query("SELECT * FROM Good WHERE uuid = :uuid LIMIT 1")
  suspend fun findGoodByUUID(uuid: String): Good?
}
