/*
 * Implements the open delegate for a Room database that has no entity tables. Creating it only
 * sets up Room's master table with a fixed identity hash, and validation always succeeds because
 * there are no columns to check.
 */
package com.example.comiexhibitionhelper.service

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

/** What Room's annotation processor would generate for BlueToothDatabase, written by hand. */
public class BlueToothDatabase_Impl : BlueToothDatabase() {
  protected override fun createOpenDelegate(): RoomOpenDelegate =
      object : RoomOpenDelegate(1, IDENTITY_HASH, IDENTITY_HASH) {
    public override fun createAllTables(connection: SQLiteConnection) {
      // room_master_table is the only table this database ever has.
      connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
      connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '$IDENTITY_HASH')")
    }

    // Left empty because there are no entity tables to drop.
    public override fun dropAllTables(connection: SQLiteConnection) {
    }

    public override fun onCreate(connection: SQLiteConnection) {
    }

    public override fun onOpen(connection: SQLiteConnection) {
      internalInitInvalidationTracker(connection)
    }

    public override fun onPreMigrate(connection: SQLiteConnection) {
    }

    public override fun onPostMigrate(connection: SQLiteConnection) {
    }

    public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult =
        RoomOpenDelegate.ValidationResult(true, null)
  }

  protected override fun createInvalidationTracker(): InvalidationTracker =
      InvalidationTracker(this, mutableMapOf(), mutableMapOf())

  public override fun clearAllTables() {
    // Nothing is emptied, since no table names are given.
    super.performClear(false)
  }

  private companion object {
    const val IDENTITY_HASH: String = "comiexhibitionhelper-bluetooth-v1"
  }
}
