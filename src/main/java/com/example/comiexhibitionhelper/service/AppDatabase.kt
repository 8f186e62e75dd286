/*
 * Declares the app's Room database: five entity tables at schema version 17, reached through three
 * DAOs.
 */
package com.example.comiexhibitionhelper.service

import androidx.room.Database
import androidx.room.RoomDatabase
import com.example.comiexhibitionhelper.data.model.room.Discount
import com.example.comiexhibitionhelper.data.model.room.DiscountTicketGood
import com.example.comiexhibitionhelper.data.model.room.Good
import com.example.comiexhibitionhelper.data.model.room.Ticket
import com.example.comiexhibitionhelper.data.model.room.TicketGood

/**
 * The local database (Room, opened by connectLocalDatabase). Version 15 to 17 are reached by
 * MIGRATION_15_16 and MIGRATION_16_17.
 */
@Database(
  entities = [Good::class, Ticket::class, TicketGood::class, DiscountTicketGood::class, Discount::class],
  version = 17,
  exportSchema = false,
)
abstract class AppDatabase : RoomDatabase() {
  /**
   * AppDatabase_Impl builds each DAO lazily, so every call returns the same instance.
   */
  abstract fun goodDao(): GoodDao

  abstract fun ticketDao(): TicketDao

  abstract fun discountDao(): DiscountDao
}
