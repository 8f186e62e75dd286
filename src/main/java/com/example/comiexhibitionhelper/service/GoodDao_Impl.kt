/*
 * Implements GoodDao on Room's SQLite driver API: writes go through three entity adapters that
 * pair a fixed SQL statement with a bind function, and reads turn each row into a Good with
 * readGood. Every call runs in performSuspending, writes inside a transaction and reads read-only.
 * bindGood binds the nine columns shared by insert and update, so both SQL column lists must keep
 * its order.
 */
package com.example.comiexhibitionhelper.service

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.example.comiexhibitionhelper.data.model.room.Good

/**
 * What Room's annotation processor would generate for GoodDao, written by hand in the style of
 * DiscountDao_Impl.
 */
public class GoodDao_Impl(
  private val __db: RoomDatabase,
) : GoodDao {
  /**
   * OR ABORT: an insert that breaks a constraint fails and undoes that statement instead of
   * replacing the existing row.
   */
  private val __insertAdapterOfGood: EntityInsertAdapter<Good> = object : EntityInsertAdapter<Good>() {
    protected override fun createQuery(): String =
        "INSERT OR ABORT INTO `Good` (`id`,`groupId`,`name`,`price`,`remark`,`stock`,`img`,`setIds`,`uuid`) VALUES (?,?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: Good) = bindGood(statement, entity)
  }

  private val __updateAdapterOfGood: EntityDeleteOrUpdateAdapter<Good> = object :
      EntityDeleteOrUpdateAdapter<Good>() {
    protected override fun createQuery(): String =
        "UPDATE OR ABORT `Good` SET `id` = ?,`groupId` = ?,`name` = ?,`price` = ?,`remark` = ?,`stock` = ?,`img` = ?,`setIds` = ?,`uuid` = ? WHERE `id` = ?"

    protected override fun bind(statement: SQLiteStatement, entity: Good) {
      bindGood(statement, entity)
      // The tenth placeholder is the WHERE id; a Good with a null id compares id = NULL, which
      // matches no row, so it changes nothing.
      statement.bindNullable(10, entity.id)
    }
  }

  private val __deleteAdapterOfGood: EntityDeleteOrUpdateAdapter<Good> = object :
      EntityDeleteOrUpdateAdapter<Good>() {
    protected override fun createQuery(): String = "DELETE FROM `Good` WHERE `id` = ?"

    protected override fun bind(statement: SQLiteStatement, entity: Good) {
      statement.bindNullable(1, entity.id)
    }
  }

  /**
   * Indexes are 1-based and follow the column order of the insert and update SQL; a new Good
   * column must be added there, here and in readGood.
   */
  private fun bindGood(statement: SQLiteStatement, entity: Good) {
    statement.bindNullable(1, entity.id)
    statement.bindLong(2, entity.groupId.toLong())
    statement.bindText(3, entity.name)
    statement.bindDouble(4, entity.price)
    statement.bindNullable(5, entity.remark)
    statement.bindLong(6, entity.stock.toLong())
    statement.bindNullable(7, entity.img)
    statement.bindNullable(8, entity.setIds)
    statement.bindNullable(9, entity.uuid)
  }

  /**
   * The flags are read-only false and in-transaction true; insertAndReturnId gives the new row id.
   */
  public override suspend fun create(good: Good): Long = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfGood.insertAndReturnId(_connection, good)
  }

  /**
   * handleMultiple runs the statement once per Good and sums the rows changed: two stored goods
   * plus one with a null id give 2.
   */
  public override suspend fun update(vararg good: Good): Int = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfGood.handleMultiple(_connection, good)
  }

  public override suspend fun delete(vararg good: Good): Int = performSuspending(__db, false, true) { _connection ->
    __deleteAdapterOfGood.handleMultiple(_connection, good)
  }

  public override suspend fun findAllByGroupId(groupId: Int): List<Good> = performSuspending(__db, true, false) { _connection ->
    _connection.queryAll("SELECT * FROM Good WHERE groupId = ?", ::readGood, groupId)
  }

  public override suspend fun findById(id: Int): Good? = performSuspending(__db, true, false) { _connection ->
    _connection.queryAll("SELECT * FROM Good WHERE id = ?", ::readGood, id).firstOrNull()
  }

  public override suspend fun findAllGoods(): List<Good> =
      performSuspending(__db, true, false) { _connection ->
    _connection.queryAll("SELECT * FROM Good", ::readGood)
  }

  public override suspend fun findGoodByUUID(uuid: String): Good? {
    val _sql: String = "SELECT * FROM Good WHERE uuid = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // LIMIT 1 means a single step suffices, giving null when no row is found; the finally closes
      // the statement even when binding or readGood throws.
      try {
        _stmt.bindText(1, uuid)
        if (_stmt.step()) readGood(_stmt) else null
      } finally {
        _stmt.close()
      }
    }
  }
}

/** Reads the current row of a `SELECT *` over Good, finding each column by name. */
internal fun readGood(_stmt: SQLiteStatement): Good = Good(
  id = _stmt.getIntOrNull("id"),
  groupId = _stmt.getLong(getColumnIndexOrThrow(_stmt, "groupId")).toInt(),
  name = _stmt.getText(getColumnIndexOrThrow(_stmt, "name")),
  price = _stmt.getDouble(getColumnIndexOrThrow(_stmt, "price")),
  remark = _stmt.getTextOrNull("remark"),
  stock = _stmt.getLong(getColumnIndexOrThrow(_stmt, "stock")).toInt(),
  img = _stmt.getTextOrNull("img"),
  setIds = _stmt.getTextOrNull("setIds"),
  uuid = _stmt.getTextOrNull("uuid"),
)

/**
 * isNull is checked first so a NULL column gives Kotlin null instead of a number read from it.
 */
internal fun SQLiteStatement.getIntOrNull(column: String): Int? =
  getColumnIndexOrThrow(this, column).let { if (isNull(it)) null else getLong(it).toInt() }

internal fun SQLiteStatement.getTextOrNull(column: String): String? =
  getColumnIndexOrThrow(this, column).let { if (isNull(it)) null else getText(it) }

internal fun SQLiteStatement.getDoubleOrNull(column: String): Double? =
  getColumnIndexOrThrow(this, column).let { if (isNull(it)) null else getDouble(it) }

/** Binds null as SQL NULL. */
internal fun SQLiteStatement.bindNullable(index: Int, value: Any?) {
  // null is matched first, so it never reaches toString; Int widens to Long, Boolean binds 1 or 0,
  // and any other value binds its toString text.
  when (value) {
    null -> bindNull(index)
    is Int -> bindLong(index, value.toLong())
    is Long -> bindLong(index, value)
    is Double -> bindDouble(index, value)
    is Boolean -> bindLong(index, if (value) 1 else 0)
    else -> bindText(index, value.toString())
  }
}
