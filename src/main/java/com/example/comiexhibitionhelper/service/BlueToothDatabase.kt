package com.example.comiexhibitionhelper.service

import androidx.room.Database
import androidx.room.RoomDatabase

/** The database "bluetooth" that connectBlueToothDatabase opens for the Bluetooth sync. */
@Database(entities = [], version = 1, exportSchema = false)
abstract class BlueToothDatabase : RoomDatabase()
