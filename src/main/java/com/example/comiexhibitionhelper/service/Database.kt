/*
 * Defines the Room migrations for the Discount table and the functions that build the app's two
 * Room databases and publish them in GlobalStore. Migration 15→16 adds a uuid column and fills it
 * with random UUIDs, while 16→17 rebuilds Discount with a NOT NULL repeatCalculation column.
 * connectLocalDatabase registers both migrations, so Room applies them in order to an older file
 * once it opens it. checkAndConnectLocalDatabase reads saved preferences and connects only when no
 * database is set yet.
 */
package com.example.comiexhibitionhelper.service

import android.content.Context
import android.util.Log
import androidx.room.Room
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.example.comiexhibitionhelper.data.model.GlobalStore
import java.util.UUID

// 数据库迁移：添加uuid字段
val MIGRATION_15_16 = object : Migration(15, 16) {
  // Right after ADD COLUMN, every existing row holds NULL in uuid, so the query picks up every
  // row; three Discount rows get three separate UUIDs.
  override fun migrate(db: SupportSQLiteDatabase) {
    try {
      Log.d("DatabaseMigration", "开始执行迁移：15 -> 16")

      db.execSQL("ALTER TABLE Discount ADD COLUMN uuid TEXT")

      // 查询uuid为空的Discount记录
      val cursor = db.query("SELECT id FROM Discount WHERE uuid IS NULL OR uuid = ''")
      // Ids are gathered and the cursor closed before any UPDATE runs, so the table is not written
      // while the cursor is still reading it.
      val needUpdateIds = mutableListOf<Int>()

      // 收集需要更新uuid的Discount的id
      while (cursor.moveToNext()) {
        val id = cursor.getInt(cursor.getColumnIndexOrThrow("id"))
        needUpdateIds.add(id)
      }
      cursor.close()

      Log.d("DatabaseMigration", "找到 ${needUpdateIds.size} 个需要生成UUID的Discount记录")

      // 为每个需要更新的Discount生成UUID并更新
      for (id in needUpdateIds) {
        val newUUID = UUID.randomUUID().toString()
        // Values go in as bound arguments, with the UUID string first and the integer id second,
        // matching the two placeholders.
        db.execSQL("UPDATE Discount SET uuid = ? WHERE id = ?", arrayOf(newUUID, id))
        Log.d("DatabaseMigration", "为Discount ID ${id} 生成UUID: $newUUID")
      }

      Log.d("DatabaseMigration", "迁移完成：15 -> 16")
    } catch (e: Exception) {
      Log.e("DatabaseMigration", "迁移失败：15 -> 16", e)
      // Rethrown after logging so the failure leaves migrate and reaches the code that opened the
      // database.
      throw e
    }
  }
}

// 数据库迁移：添加repeatCalculation字段
val MIGRATION_16_17 = object : Migration(16, 17) {
  // Builds Discount_new, copies every row into it, drops Discount and renames the copy, so the
  // final table has exactly the listed columns.
  override fun migrate(db: SupportSQLiteDatabase) {
    try {
      Log.d("DatabaseMigration", "开始执行迁移：16 -> 17")

      // 检查repeatCalculation字段是否已存在
      val cursor = db.query("PRAGMA table_info(`Discount`)")
      var repeatCalculationExists = false
      while (cursor.moveToNext()) {
        val name = cursor.getString(cursor.getColumnIndexOrThrow("name"))
        if (name == "repeatCalculation") {
          repeatCalculationExists = true
          break
        }
      }
      cursor.close()

      // 删除已存在的新表（如果存在）
      db.execSQL("DROP TABLE IF EXISTS Discount_new")

      // 创建新表结构（包含repeatCalculation字段）
      db.execSQL("""
        CREATE TABLE Discount_new (
          id INTEGER PRIMARY KEY AUTOINCREMENT,
          name TEXT NOT NULL,
          type INTEGER NOT NULL,
          groupId INTEGER NOT NULL,
          conditionPrice REAL NOT NULL,
          goodId INTEGER,
          goodNum INTEGER,
          reductionPrice REAL,
          isActive INTEGER NOT NULL,
          remark TEXT,
          uuid TEXT,
          repeatCalculation INTEGER NOT NULL DEFAULT 0
        )
      """)

      // 复制数据
      if (repeatCalculationExists) {
        // The new column is NOT NULL, so COALESCE turns a stored NULL into 0 instead of letting
        // the insert fail.
        db.execSQL("""
          INSERT INTO Discount_new (
            id, name, type, groupId, conditionPrice, goodId, goodNum,
            reductionPrice, isActive, remark, uuid, repeatCalculation
          )
          SELECT
            id, name, type, groupId, conditionPrice, goodId, goodNum,
            reductionPrice, isActive, remark, uuid,
            COALESCE(repeatCalculation, 0)
          FROM Discount
        """)
      } else {
        // The old table has no such column, so every copied row gets 0.
        db.execSQL("""
          INSERT INTO Discount_new (
            id, name, type, groupId, conditionPrice, goodId, goodNum,
            reductionPrice, isActive, remark, uuid, repeatCalculation
          )
          SELECT
            id, name, type, groupId, conditionPrice, goodId, goodNum,
            reductionPrice, isActive, remark, uuid, 0
          FROM Discount
        """)
      }

      // 删除旧表
      db.execSQL("DROP TABLE Discount")

      // 重命名新表
      db.execSQL("ALTER TABLE Discount_new RENAME TO Discount")

      Log.d("DatabaseMigration", "迁移完成：16 -> 17")
    } catch (e: Exception) {
      Log.e("DatabaseMigration", "迁移失败：16 -> 17", e)
      throw e
    }
  }
}

/**
 * name is the database file name; Room opens the file, and so runs any migrations, on first access
 * rather than here.
 */
suspend fun connectLocalDatabase(context: Context, name: String, onConnected: () -> Unit = {}) {
  val db =
          Room.databaseBuilder(
                          context,
                          AppDatabase::class.java,
                          name,
                  )
                  .addMigrations(MIGRATION_15_16, MIGRATION_16_17)
                  .build()
  // A non-null db is what checkAndConnectLocalDatabase treats as already connected, and it is set
  // before onConnected runs.
  GlobalStore.db.value = db
  onConnected()
}

/**
 * Uses the fixed name "bluetooth" and registers no migrations.
 */
suspend fun connectBlueToothDatabase(context: Context, onConnected: () -> Unit = {}) {
  val db =Room.databaseBuilder(
                  context,
                  BlueToothDatabase::class.java,
                  "bluetooth"
          ).build()

  GlobalStore.btdb.value = db
  onConnected()
}

/**
 * Connects only when db is null, the saved type equals DatabaseType.Local.value and the saved
 * address is non-empty; otherwise it returns without doing anything.
 */
suspend fun checkAndConnectLocalDatabase(context: Context) {
  if (GlobalStore.db.value != null) return
  val prefs = PreferencesManager(context)
  val databaseType = prefs.getString(PreferencesKeys.DatabaseType.value)

  if (databaseType != DatabaseType.Local.value) {
    return
  }

  // The saved address is passed on as the Room database name.
  val localDatabaseAddress = prefs.getString(PreferencesKeys.LocalDatabaseAddress.value)
  if (localDatabaseAddress.isNullOrEmpty()) {
    return
  }

  connectLocalDatabase(context, localDatabaseAddress)
}
