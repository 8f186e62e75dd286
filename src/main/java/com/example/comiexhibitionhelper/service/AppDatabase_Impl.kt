/*
 * Implements Room's open delegate for version 17. On a fresh database it creates the five tables
 * and then Room's master table; a destructive reset drops the five tables; on open it checks each
 * table's column names against TABLE_COLUMNS. TABLE_COLUMNS is also the list of names used for
 * dropping, clearing and invalidation tracking, so a new table needs an entry there and a
 * statement in CREATE_TABLES.
 */
package com.example.comiexhibitionhelper.service

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

/**
 * What Room's annotation processor would generate for AppDatabase, written by hand: the version 17
 * tables, and a schema check that every table has the columns its entity maps.
 */
public class AppDatabase_Impl : AppDatabase() {
  /**
   * Built on first use and reused by every later goodDao call.
   */
  private val _goodDao: GoodDao by lazy { GoodDao_Impl(this) }

  private val _ticketDao: TicketDao by lazy { TicketDao_Impl(this) }

  private val _discountDao: DiscountDao by lazy { DiscountDao_Impl(this) }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // 17 must equal the @Database version; the hash passed here is the one createAllTables writes,
    // so the two stay in step.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(17, IDENTITY_HASH, IDENTITY_HASH) {
      public override fun createAllTables(connection: SQLiteConnection) {
        // CREATE TABLE IF NOT EXISTS leaves a table that already exists untouched, and the entity
        // tables exist before the master row is written.
        CREATE_TABLES.forEach { connection.execSQL(it) }
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE keeps a single row holding the hash, whatever was stored before.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '$IDENTITY_HASH')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        // Drops only the entity tables; room_master_table is left in place.
        TABLE_COLUMNS.keys.forEach { connection.execSQL("DROP TABLE IF EXISTS `$it`") }
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // Starts Room's invalidation tracking on this connection, which change notifications
        // depend on.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        for ((_table, _columns) in TABLE_COLUMNS) {
          val _found = connection.queryAll("PRAGMA table_info(`$_table`)", { it.getText(1) }).toSet()
          if (_found != _columns.toSet()) {
            // Stops at the first table that differs; for example a Discount table without
            // repeatCalculation fails here, and the message lists both the expected and the found
            // column names.
            return RoomOpenDelegate.ValidationResult(false,
                "$_table(com.example.comiexhibitionhelper.data.model.room.$_table).\n Expected columns:\n$_columns\n Found:\n$_found")
          }
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker =
      InvalidationTracker(this, mutableMapOf(), mutableMapOf(), *TABLE_COLUMNS.keys.toTypedArray())

  public override fun clearAllTables() {
    // false tells Room that there are no foreign keys; every table in TABLE_COLUMNS is emptied.
    super.performClear(false, *TABLE_COLUMNS.keys.toTypedArray())
  }

  public override fun goodDao(): GoodDao = _goodDao

  public override fun ticketDao(): TicketDao = _ticketDao

  public override fun discountDao(): DiscountDao = _discountDao

  private companion object {
    /**
     * createAllTables writes this string to room_master_table, and Room compares it with the
     * stored hash when the database opens.
     */
    const val IDENTITY_HASH: String = "comiexhibitionhelper-app-v17"

    /**
     * Each list must name the same columns as the matching CREATE TABLE statement and entity, or
     * onValidateSchema fails.
     */
    val TABLE_COLUMNS: Map<String, List<String>> = mapOf(
      "Good" to listOf("id", "groupId", "name", "price", "remark", "stock", "img", "setIds", "uuid"),
      "Ticket" to listOf("id", "groupId", "total", "createTime", "remark", "customId", "uuid", "reductionPrice"),
      "TicketGood" to listOf("id", "ticketId", "number", "goodId", "remark"),
      "DiscountTicketGood" to listOf("id", "ticketId", "number", "goodId", "discountId", "remark"),
      "Discount" to listOf("id", "name", "type", "groupId", "conditionPrice", "goodId", "goodNum",
          "reductionPrice", "isActive", "remark", "uuid", "repeatCalculation"),
    )

    /**
     * Nullable Kotlin fields become columns without NOT NULL, such as Ticket.groupId; DEFAULT 0
     * fills repeatCalculation when an insert leaves it out.
     */
    val CREATE_TABLES: List<String> = listOf(
      "CREATE TABLE IF NOT EXISTS `Good` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `groupId` INTEGER NOT NULL, `name` TEXT NOT NULL, `price` REAL NOT NULL, `remark` TEXT, `stock` INTEGER NOT NULL, `img` TEXT, `setIds` TEXT, `uuid` TEXT)",
      "CREATE TABLE IF NOT EXISTS `Ticket` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `groupId` INTEGER, `total` REAL NOT NULL, `createTime` TEXT NOT NULL, `remark` TEXT, `customId` TEXT, `uuid` TEXT, `reductionPrice` REAL)",
      "CREATE TABLE IF NOT EXISTS `TicketGood` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `ticketId` INTEGER, `number` INTEGER NOT NULL, `goodId` INTEGER NOT NULL, `remark` TEXT)",
      "CREATE TABLE IF NOT EXISTS `DiscountTicketGood` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `ticketId` INTEGER, `number` INTEGER NOT NULL, `goodId` INTEGER NOT NULL, `discountId` INTEGER, `remark` TEXT)",
      "CREATE TABLE IF NOT EXISTS `Discount` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `name` TEXT NOT NULL, `type` INTEGER NOT NULL, `groupId` INTEGER NOT NULL, `conditionPrice` REAL NOT NULL, `goodId` INTEGER, `goodNum` INTEGER, `reductionPrice` REAL, `isActive` INTEGER NOT NULL, `remark` TEXT, `uuid` TEXT, `repeatCalculation` INTEGER NOT NULL DEFAULT 0)",
    )
  }
}
