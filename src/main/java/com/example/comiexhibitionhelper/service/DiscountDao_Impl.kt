/*
 * Implements DiscountDao on a Room database. Three statement adapters turn a Discount into bound
 * parameters for insert, delete-by-id and update-by-id. A set of suspend queries reads Discount
 * rows back, mapping each column by name into a new Discount. Every call goes through
 * performSuspending, which supplies a connection and, for writes and for the queries that also
 * load goods, wraps the work in a transaction. The goods queries read their result twice: a first
 * pass collects the distinct goodId values, __fetchRelationshipGood fills those keys with Good
 * rows in one IN query, and a second pass pairs each Discount with its Good.
 */
package com.example.comiexhibitionhelper.service

import androidx.collection.LongSparseArray
import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndex
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.room.util.recursiveFetchLongSparseArray
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import com.example.comiexhibitionhelper.data.model.room.Discount
import com.example.comiexhibitionhelper.data.model.room.DiscountWithGood
import com.example.comiexhibitionhelper.data.model.room.Good
import kotlin.reflect.KClass

/**
 * Holds only the database and three adapters; the adapters are built once per instance and reused
 * by every write call, and the suppressed warnings cover unchecked casts and deprecated APIs
 * anywhere in the class.
 */
@Suppress("UNCHECKED_CAST", "DEPRECATION")
public class DiscountDao_Impl(
  private val __db: RoomDatabase,
) : DiscountDao {
  /**
   * Binds all twelve Discount properties in the fixed order of the column list in createQuery, so
   * parameter n always lines up with the nth column; the update adapter repeats the same order for
   * its first twelve parameters.
   */
  private val __insertAdapterOfDiscount: EntityInsertAdapter<Discount> = object :
      EntityInsertAdapter<Discount>() {
    // OR ABORT makes a constraint violation, such as a clash on a unique or key column, fail the
    // statement and throw instead of replacing the existing row.
    protected override fun createQuery(): String =
        "INSERT OR ABORT INTO `Discount` (`id`,`name`,`type`,`groupId`,`conditionPrice`,`goodId`,`goodNum`,`reductionPrice`,`isActive`,`remark`,`uuid`,`repeatCalculation`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)"

    // SQLite parameters are 1-based: index 1 is `id` and index 12 is `repeatCalculation`.
    protected override fun bind(statement: SQLiteStatement, entity: Discount) {
      val _tmpId: Int? = entity.id
      // A null id is bound as SQL NULL rather than skipped, so all twelve placeholders are filled
      // on every insert.
      if (_tmpId == null) {
        statement.bindNull(1)
      } else {
        statement.bindLong(1, _tmpId.toLong())
      }
      statement.bindText(2, entity.name)
      // Int values are widened to Long for bindLong; the queries narrow them back with toInt when
      // reading.
      statement.bindLong(3, entity.type.toLong())
      statement.bindLong(4, entity.groupId.toLong())
      statement.bindDouble(5, entity.conditionPrice)
      // goodId, goodNum, reductionPrice, remark and uuid are optional, so each is null-checked and
      // bound as NULL when absent.
      val _tmpGoodId: Int? = entity.goodId
      if (_tmpGoodId == null) {
        statement.bindNull(6)
      } else {
        statement.bindLong(6, _tmpGoodId.toLong())
      }
      val _tmpGoodNum: Int? = entity.goodNum
      if (_tmpGoodNum == null) {
        statement.bindNull(7)
      } else {
        statement.bindLong(7, _tmpGoodNum.toLong())
      }
      val _tmpReductionPrice: Double? = entity.reductionPrice
      if (_tmpReductionPrice == null) {
        statement.bindNull(8)
      } else {
        statement.bindDouble(8, _tmpReductionPrice)
      }
      // Booleans are stored as integers, true as 1 and false as 0; the active filters in the
      // queries compare with exactly 1, and reading treats any non-zero value as true.
      val _tmp: Int = if (entity.isActive) 1 else 0
      statement.bindLong(9, _tmp.toLong())
      val _tmpRemark: String? = entity.remark
      if (_tmpRemark == null) {
        statement.bindNull(10)
      } else {
        statement.bindText(10, _tmpRemark)
      }
      val _tmpUuid: String? = entity.uuid
      if (_tmpUuid == null) {
        statement.bindNull(11)
      } else {
        statement.bindText(11, _tmpUuid)
      }
      val _tmp_1: Int = if (entity.repeatCalculation) 1 else 0
      statement.bindLong(12, _tmp_1.toLong())
    }
  }

  /**
   * Deletes by id alone; every other property of the passed Discount is ignored.
   */
  private val __deleteAdapterOfDiscount: EntityDeleteOrUpdateAdapter<Discount> = object :
      EntityDeleteOrUpdateAdapter<Discount>() {
    protected override fun createQuery(): String = "DELETE FROM `Discount` WHERE `id` = ?"

    protected override fun bind(statement: SQLiteStatement, entity: Discount) {
      val _tmpId: Int? = entity.id
      // A Discount whose id is null binds NULL, and `id = NULL` is never true in SQL, so such an
      // entity deletes nothing and adds 0 to the count.
      if (_tmpId == null) {
        statement.bindNull(1)
      } else {
        statement.bindLong(1, _tmpId.toLong())
      }
    }
  }

  /**
   * Rewrites every column of the row whose id matches; the statement has thirteen placeholders,
   * twelve for SET and a thirteenth for the WHERE clause.
   */
  private val __updateAdapterOfDiscount: EntityDeleteOrUpdateAdapter<Discount> = object :
      EntityDeleteOrUpdateAdapter<Discount>() {
    // OR ABORT makes a constraint violation on any SET column throw rather than being skipped or
    // resolved by replacing another row.
    protected override fun createQuery(): String =
        "UPDATE OR ABORT `Discount` SET `id` = ?,`name` = ?,`type` = ?,`groupId` = ?,`conditionPrice` = ?,`goodId` = ?,`goodNum` = ?,`reductionPrice` = ?,`isActive` = ?,`remark` = ?,`uuid` = ?,`repeatCalculation` = ? WHERE `id` = ?"

    // Indices 1 to 12 repeat the insert adapter's bindings exactly, so a column added to one
    // adapter must be added to the other at the same position.
    protected override fun bind(statement: SQLiteStatement, entity: Discount) {
      val _tmpId: Int? = entity.id
      if (_tmpId == null) {
        statement.bindNull(1)
      } else {
        statement.bindLong(1, _tmpId.toLong())
      }
      statement.bindText(2, entity.name)
      statement.bindLong(3, entity.type.toLong())
      statement.bindLong(4, entity.groupId.toLong())
      statement.bindDouble(5, entity.conditionPrice)
      val _tmpGoodId: Int? = entity.goodId
      if (_tmpGoodId == null) {
        statement.bindNull(6)
      } else {
        statement.bindLong(6, _tmpGoodId.toLong())
      }
      val _tmpGoodNum: Int? = entity.goodNum
      if (_tmpGoodNum == null) {
        statement.bindNull(7)
      } else {
        statement.bindLong(7, _tmpGoodNum.toLong())
      }
      val _tmpReductionPrice: Double? = entity.reductionPrice
      if (_tmpReductionPrice == null) {
        statement.bindNull(8)
      } else {
        statement.bindDouble(8, _tmpReductionPrice)
      }
      val _tmp: Int = if (entity.isActive) 1 else 0
      statement.bindLong(9, _tmp.toLong())
      val _tmpRemark: String? = entity.remark
      if (_tmpRemark == null) {
        statement.bindNull(10)
      } else {
        statement.bindText(10, _tmpRemark)
      }
      val _tmpUuid: String? = entity.uuid
      if (_tmpUuid == null) {
        statement.bindNull(11)
      } else {
        statement.bindText(11, _tmpUuid)
      }
      val _tmp_1: Int = if (entity.repeatCalculation) 1 else 0
      statement.bindLong(12, _tmp_1.toLong())
      // The id is read again for the WHERE placeholder at index 13; since SET also writes `id`
      // from the same value, the row keeps its id. A null id matches no row, so nothing changes.
      val _tmpId_1: Int? = entity.id
      if (_tmpId_1 == null) {
        statement.bindNull(13)
      } else {
        statement.bindLong(13, _tmpId_1.toLong())
      }
    }
  }

  /**
   * Runs the insert with read-only false and transaction true, and returns the row id of the
   * inserted row; a constraint failure under OR ABORT throws out of the call.
   */
  public override suspend fun create(discount: Discount): Long = performSuspending(__db, false, true)
      { _connection ->
    return@performSuspending __insertAdapterOfDiscount.insertAndReturnId(_connection, discount)
  }

  /**
   * Deletes each entity by id inside one transaction and returns how many rows were removed; an
   * empty array returns 0.
   */
  public override suspend fun delete(discount: Array<out Discount>): Int =
      performSuspending(__db, false, true) { _connection ->
    var _result: Int = 0
    // handleMultiple adds up the rows removed per entity. Example: three entities, one of whose
    // ids is not in the table, gives 2.
    _result += __deleteAdapterOfDiscount.handleMultiple(_connection, discount)
    return@performSuspending _result
  }

  /**
   * Updates each entity by id inside one transaction and returns the total rows changed, counting
   * only entities whose id exists; an empty array returns 0.
   */
  public override suspend fun update(discount: Array<out Discount>): Int =
      performSuspending(__db, false, true) { _connection ->
    var _result: Int = 0
    _result += __updateAdapterOfDiscount.handleMultiple(_connection, discount)
    return@performSuspending _result
  }

  /**
   * A single read-only statement, so it runs with read-only true and no transaction; an unknown
   * group yields an empty list.
   */
  public override suspend fun findActiveByGroupId(groupId: Int): List<Discount> {
    // isActive = 1 matches the 1 the adapters write for true; there is no ORDER BY, so list order
    // is whatever SQLite returns.
    val _sql: String = "SELECT * FROM Discount WHERE groupId = ? AND isActive = 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The finally block closes the statement whether mapping succeeds or throws.
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, groupId.toLong())
        // Columns are found by name because SELECT * fixes no order in this code; a missing column
        // throws here before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
        val _columnIndexOfConditionPrice: Int = getColumnIndexOrThrow(_stmt, "conditionPrice")
        val _columnIndexOfGoodId: Int = getColumnIndexOrThrow(_stmt, "goodId")
        val _columnIndexOfGoodNum: Int = getColumnIndexOrThrow(_stmt, "goodNum")
        val _columnIndexOfReductionPrice: Int = getColumnIndexOrThrow(_stmt, "reductionPrice")
        val _columnIndexOfIsActive: Int = getColumnIndexOrThrow(_stmt, "isActive")
        val _columnIndexOfRemark: Int = getColumnIndexOrThrow(_stmt, "remark")
        val _columnIndexOfUuid: Int = getColumnIndexOrThrow(_stmt, "uuid")
        val _columnIndexOfRepeatCalculation: Int = getColumnIndexOrThrow(_stmt, "repeatCalculation")
        // A fresh list is built on every call, so callers never share results between calls.
        val _result: MutableList<Discount> = mutableListOf()
        // step() advances one row and returns false after the last, so zero matching rows leaves
        // the list empty.
        while (_stmt.step()) {
          val _item: Discount
          val _tmpId: Int?
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null
          } else {
            _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          }
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpType: Int
          _tmpType = _stmt.getLong(_columnIndexOfType).toInt()
          val _tmpGroupId: Int
          _tmpGroupId = _stmt.getLong(_columnIndexOfGroupId).toInt()
          val _tmpConditionPrice: Double
          _tmpConditionPrice = _stmt.getDouble(_columnIndexOfConditionPrice)
          val _tmpGoodId: Int?
          if (_stmt.isNull(_columnIndexOfGoodId)) {
            _tmpGoodId = null
          } else {
            _tmpGoodId = _stmt.getLong(_columnIndexOfGoodId).toInt()
          }
          val _tmpGoodNum: Int?
          if (_stmt.isNull(_columnIndexOfGoodNum)) {
            _tmpGoodNum = null
          } else {
            _tmpGoodNum = _stmt.getLong(_columnIndexOfGoodNum).toInt()
          }
          val _tmpReductionPrice: Double?
          if (_stmt.isNull(_columnIndexOfReductionPrice)) {
            _tmpReductionPrice = null
          } else {
            _tmpReductionPrice = _stmt.getDouble(_columnIndexOfReductionPrice)
          }
          val _tmpIsActive: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsActive).toInt()
          // Any non-zero integer reads as true.
          _tmpIsActive = _tmp != 0
          val _tmpRemark: String?
          if (_stmt.isNull(_columnIndexOfRemark)) {
            _tmpRemark = null
          } else {
            _tmpRemark = _stmt.getText(_columnIndexOfRemark)
          }
          val _tmpUuid: String?
          if (_stmt.isNull(_columnIndexOfUuid)) {
            _tmpUuid = null
          } else {
            _tmpUuid = _stmt.getText(_columnIndexOfUuid)
          }
          val _tmpRepeatCalculation: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfRepeatCalculation).toInt()
          _tmpRepeatCalculation = _tmp_1 != 0
          // Arguments are positional and must follow the Discount constructor's parameter order.
          _item =
              Discount(_tmpId,_tmpName,_tmpType,_tmpGroupId,_tmpConditionPrice,_tmpGoodId,_tmpGoodNum,_tmpReductionPrice,_tmpIsActive,_tmpRemark,_tmpUuid,_tmpRepeatCalculation)
          _result.add(_item)
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Same filter as findActiveByGroupId, but each result also carries the Good its goodId points
   * to. It runs as a read-only transaction, so the discount scan and the goods lookup see the same
   * data.
   */
  public override suspend fun findActiveWithGoodsByGroupId(groupId: Int): List<DiscountWithGood> {
    val _sql: String = "SELECT * FROM Discount WHERE groupId = ? AND isActive = 1"
    return performSuspending(__db, true, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, groupId.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
        val _columnIndexOfConditionPrice: Int = getColumnIndexOrThrow(_stmt, "conditionPrice")
        val _columnIndexOfGoodId: Int = getColumnIndexOrThrow(_stmt, "goodId")
        val _columnIndexOfGoodNum: Int = getColumnIndexOrThrow(_stmt, "goodNum")
        val _columnIndexOfReductionPrice: Int = getColumnIndexOrThrow(_stmt, "reductionPrice")
        val _columnIndexOfIsActive: Int = getColumnIndexOrThrow(_stmt, "isActive")
        val _columnIndexOfRemark: Int = getColumnIndexOrThrow(_stmt, "remark")
        val _columnIndexOfUuid: Int = getColumnIndexOrThrow(_stmt, "uuid")
        val _columnIndexOfRepeatCalculation: Int = getColumnIndexOrThrow(_stmt, "repeatCalculation")
        // Keys are goodIds and values start as null placeholders; putting the same key twice keeps
        // one entry, so the goods query asks for each id once.
        val _collectionGood: LongSparseArray<Good?> = LongSparseArray()
        // First pass: only goodId is read, to learn which goods are needed. Example: rows with
        // goodIds 5, 5, null and 8 leave keys {5, 8}.
        while (_stmt.step()) {
          val _tmpKey: Long?
          if (_stmt.isNull(_columnIndexOfGoodId)) {
            _tmpKey = null
          } else {
            _tmpKey = _stmt.getLong(_columnIndexOfGoodId)
          }
          // Discounts with no good contribute no key.
          if (_tmpKey != null) {
            _collectionGood.put(_tmpKey, null)
          }
        }
        // reset() rewinds the statement, keeping the bound groupId, so the second loop walks the
        // same rows again from the first.
        _stmt.reset()
        // Must run between the two passes: it replaces each null placeholder with the matching
        // Good, and a key with no Good row stays null.
        __fetchRelationshipGood(_connection, _collectionGood)
        val _result: MutableList<DiscountWithGood> = mutableListOf()
        // Second pass: each row is mapped to a full Discount and then to the Good found under its
        // goodId.
        while (_stmt.step()) {
          val _item: DiscountWithGood
          val _tmpDiscount: Discount
          val _tmpId: Int?
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null
          } else {
            _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          }
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpType: Int
          _tmpType = _stmt.getLong(_columnIndexOfType).toInt()
          val _tmpGroupId: Int
          _tmpGroupId = _stmt.getLong(_columnIndexOfGroupId).toInt()
          val _tmpConditionPrice: Double
          _tmpConditionPrice = _stmt.getDouble(_columnIndexOfConditionPrice)
          val _tmpGoodId: Int?
          if (_stmt.isNull(_columnIndexOfGoodId)) {
            _tmpGoodId = null
          } else {
            _tmpGoodId = _stmt.getLong(_columnIndexOfGoodId).toInt()
          }
          val _tmpGoodNum: Int?
          if (_stmt.isNull(_columnIndexOfGoodNum)) {
            _tmpGoodNum = null
          } else {
            _tmpGoodNum = _stmt.getLong(_columnIndexOfGoodNum).toInt()
          }
          val _tmpReductionPrice: Double?
          if (_stmt.isNull(_columnIndexOfReductionPrice)) {
            _tmpReductionPrice = null
          } else {
            _tmpReductionPrice = _stmt.getDouble(_columnIndexOfReductionPrice)
          }
          val _tmpIsActive: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsActive).toInt()
          _tmpIsActive = _tmp != 0
          val _tmpRemark: String?
          if (_stmt.isNull(_columnIndexOfRemark)) {
            _tmpRemark = null
          } else {
            _tmpRemark = _stmt.getText(_columnIndexOfRemark)
          }
          val _tmpUuid: String?
          if (_stmt.isNull(_columnIndexOfUuid)) {
            _tmpUuid = null
          } else {
            _tmpUuid = _stmt.getText(_columnIndexOfUuid)
          }
          val _tmpRepeatCalculation: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfRepeatCalculation).toInt()
          _tmpRepeatCalculation = _tmp_1 != 0
          _tmpDiscount =
              Discount(_tmpId,_tmpName,_tmpType,_tmpGroupId,_tmpConditionPrice,_tmpGoodId,_tmpGoodNum,_tmpReductionPrice,_tmpIsActive,_tmpRemark,_tmpUuid,_tmpRepeatCalculation)
          val _tmpGoodRelation: Good?
          val _tmpKey_1: Long?
          if (_stmt.isNull(_columnIndexOfGoodId)) {
            _tmpKey_1 = null
          } else {
            _tmpKey_1 = _stmt.getLong(_columnIndexOfGoodId)
          }
          // A null goodId gives a null Good without touching the map. In the example, goodId 8
          // with no Good row also yields null, while both rows with 5 get the same Good object
          // loaded for key 5.
          if (_tmpKey_1 != null) {
            _tmpGoodRelation = _collectionGood.get(_tmpKey_1)
          } else {
            _tmpGoodRelation = null
          }
          _item = DiscountWithGood(_tmpDiscount,_tmpGoodRelation)
          _result.add(_item)
        }
        // The list holds one entry per discount row, including rows whose Good is null.
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the discount with this id or null; only the first row is stepped, so at most one
   * Discount is built.
   */
  public override suspend fun findById(id: Int): Discount? {
    val _sql: String = "SELECT * FROM Discount WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
        val _columnIndexOfConditionPrice: Int = getColumnIndexOrThrow(_stmt, "conditionPrice")
        val _columnIndexOfGoodId: Int = getColumnIndexOrThrow(_stmt, "goodId")
        val _columnIndexOfGoodNum: Int = getColumnIndexOrThrow(_stmt, "goodNum")
        val _columnIndexOfReductionPrice: Int = getColumnIndexOrThrow(_stmt, "reductionPrice")
        val _columnIndexOfIsActive: Int = getColumnIndexOrThrow(_stmt, "isActive")
        val _columnIndexOfRemark: Int = getColumnIndexOrThrow(_stmt, "remark")
        val _columnIndexOfUuid: Int = getColumnIndexOrThrow(_stmt, "uuid")
        val _columnIndexOfRepeatCalculation: Int = getColumnIndexOrThrow(_stmt, "repeatCalculation")
        val _result: Discount?
        if (_stmt.step()) {
          val _tmpId: Int?
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null
          } else {
            _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          }
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpType: Int
          _tmpType = _stmt.getLong(_columnIndexOfType).toInt()
          val _tmpGroupId: Int
          _tmpGroupId = _stmt.getLong(_columnIndexOfGroupId).toInt()
          val _tmpConditionPrice: Double
          _tmpConditionPrice = _stmt.getDouble(_columnIndexOfConditionPrice)
          val _tmpGoodId: Int?
          if (_stmt.isNull(_columnIndexOfGoodId)) {
            _tmpGoodId = null
          } else {
            _tmpGoodId = _stmt.getLong(_columnIndexOfGoodId).toInt()
          }
          val _tmpGoodNum: Int?
          if (_stmt.isNull(_columnIndexOfGoodNum)) {
            _tmpGoodNum = null
          } else {
            _tmpGoodNum = _stmt.getLong(_columnIndexOfGoodNum).toInt()
          }
          val _tmpReductionPrice: Double?
          if (_stmt.isNull(_columnIndexOfReductionPrice)) {
            _tmpReductionPrice = null
          } else {
            _tmpReductionPrice = _stmt.getDouble(_columnIndexOfReductionPrice)
          }
          val _tmpIsActive: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsActive).toInt()
          _tmpIsActive = _tmp != 0
          val _tmpRemark: String?
          if (_stmt.isNull(_columnIndexOfRemark)) {
            _tmpRemark = null
          } else {
            _tmpRemark = _stmt.getText(_columnIndexOfRemark)
          }
          val _tmpUuid: String?
          if (_stmt.isNull(_columnIndexOfUuid)) {
            _tmpUuid = null
          } else {
            _tmpUuid = _stmt.getText(_columnIndexOfUuid)
          }
          val _tmpRepeatCalculation: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfRepeatCalculation).toInt()
          _tmpRepeatCalculation = _tmp_1 != 0
          _result =
              Discount(_tmpId,_tmpName,_tmpType,_tmpGroupId,_tmpConditionPrice,_tmpGoodId,_tmpGoodNum,_tmpReductionPrice,_tmpIsActive,_tmpRemark,_tmpUuid,_tmpRepeatCalculation)
        } else {
          _result = null
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Single-row version of the goods lookup: the first loop still steps through the whole result to
   * collect goodId keys, then reset and the goods fetch run before the first row is mapped.
   */
  public override suspend fun findWithGoodById(id: Int): DiscountWithGood? {
    val _sql: String = "SELECT * FROM Discount WHERE id = ?"
    return performSuspending(__db, true, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
        val _columnIndexOfConditionPrice: Int = getColumnIndexOrThrow(_stmt, "conditionPrice")
        val _columnIndexOfGoodId: Int = getColumnIndexOrThrow(_stmt, "goodId")
        val _columnIndexOfGoodNum: Int = getColumnIndexOrThrow(_stmt, "goodNum")
        val _columnIndexOfReductionPrice: Int = getColumnIndexOrThrow(_stmt, "reductionPrice")
        val _columnIndexOfIsActive: Int = getColumnIndexOrThrow(_stmt, "isActive")
        val _columnIndexOfRemark: Int = getColumnIndexOrThrow(_stmt, "remark")
        val _columnIndexOfUuid: Int = getColumnIndexOrThrow(_stmt, "uuid")
        val _columnIndexOfRepeatCalculation: Int = getColumnIndexOrThrow(_stmt, "repeatCalculation")
        // For one matching row this holds at most one key, so the goods fetch runs a
        // one-placeholder query, or returns at once when the discount has no good or does not
        // exist.
        val _collectionGood: LongSparseArray<Good?> = LongSparseArray()
        while (_stmt.step()) {
          val _tmpKey: Long?
          if (_stmt.isNull(_columnIndexOfGoodId)) {
            _tmpKey = null
          } else {
            _tmpKey = _stmt.getLong(_columnIndexOfGoodId)
          }
          if (_tmpKey != null) {
            _collectionGood.put(_tmpKey, null)
          }
        }
        _stmt.reset()
        __fetchRelationshipGood(_connection, _collectionGood)
        val _result: DiscountWithGood?
        if (_stmt.step()) {
          val _tmpDiscount: Discount
          val _tmpId: Int?
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null
          } else {
            _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          }
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpType: Int
          _tmpType = _stmt.getLong(_columnIndexOfType).toInt()
          val _tmpGroupId: Int
          _tmpGroupId = _stmt.getLong(_columnIndexOfGroupId).toInt()
          val _tmpConditionPrice: Double
          _tmpConditionPrice = _stmt.getDouble(_columnIndexOfConditionPrice)
          val _tmpGoodId: Int?
          if (_stmt.isNull(_columnIndexOfGoodId)) {
            _tmpGoodId = null
          } else {
            _tmpGoodId = _stmt.getLong(_columnIndexOfGoodId).toInt()
          }
          val _tmpGoodNum: Int?
          if (_stmt.isNull(_columnIndexOfGoodNum)) {
            _tmpGoodNum = null
          } else {
            _tmpGoodNum = _stmt.getLong(_columnIndexOfGoodNum).toInt()
          }
          val _tmpReductionPrice: Double?
          if (_stmt.isNull(_columnIndexOfReductionPrice)) {
            _tmpReductionPrice = null
          } else {
            _tmpReductionPrice = _stmt.getDouble(_columnIndexOfReductionPrice)
          }
          val _tmpIsActive: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsActive).toInt()
          _tmpIsActive = _tmp != 0
          val _tmpRemark: String?
          if (_stmt.isNull(_columnIndexOfRemark)) {
            _tmpRemark = null
          } else {
            _tmpRemark = _stmt.getText(_columnIndexOfRemark)
          }
          val _tmpUuid: String?
          if (_stmt.isNull(_columnIndexOfUuid)) {
            _tmpUuid = null
          } else {
            _tmpUuid = _stmt.getText(_columnIndexOfUuid)
          }
          val _tmpRepeatCalculation: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfRepeatCalculation).toInt()
          _tmpRepeatCalculation = _tmp_1 != 0
          _tmpDiscount =
              Discount(_tmpId,_tmpName,_tmpType,_tmpGroupId,_tmpConditionPrice,_tmpGoodId,_tmpGoodNum,_tmpReductionPrice,_tmpIsActive,_tmpRemark,_tmpUuid,_tmpRepeatCalculation)
          val _tmpGoodRelation: Good?
          val _tmpKey_1: Long?
          if (_stmt.isNull(_columnIndexOfGoodId)) {
            _tmpKey_1 = null
          } else {
            _tmpKey_1 = _stmt.getLong(_columnIndexOfGoodId)
          }
          if (_tmpKey_1 != null) {
            _tmpGoodRelation = _collectionGood.get(_tmpKey_1)
          } else {
            _tmpGoodRelation = null
          }
          _result = DiscountWithGood(_tmpDiscount,_tmpGoodRelation)
        } else {
          _result = null
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Like findActiveByGroupId without the isActive filter, so inactive discounts of the group are
   * included.
   */
  public override suspend fun findAllByGroupId(groupId: Int): List<Discount> {
    val _sql: String = "SELECT * FROM Discount WHERE groupId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, groupId.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
        val _columnIndexOfConditionPrice: Int = getColumnIndexOrThrow(_stmt, "conditionPrice")
        val _columnIndexOfGoodId: Int = getColumnIndexOrThrow(_stmt, "goodId")
        val _columnIndexOfGoodNum: Int = getColumnIndexOrThrow(_stmt, "goodNum")
        val _columnIndexOfReductionPrice: Int = getColumnIndexOrThrow(_stmt, "reductionPrice")
        val _columnIndexOfIsActive: Int = getColumnIndexOrThrow(_stmt, "isActive")
        val _columnIndexOfRemark: Int = getColumnIndexOrThrow(_stmt, "remark")
        val _columnIndexOfUuid: Int = getColumnIndexOrThrow(_stmt, "uuid")
        val _columnIndexOfRepeatCalculation: Int = getColumnIndexOrThrow(_stmt, "repeatCalculation")
        val _result: MutableList<Discount> = mutableListOf()
        while (_stmt.step()) {
          val _item: Discount
          val _tmpId: Int?
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null
          } else {
            _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          }
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpType: Int
          _tmpType = _stmt.getLong(_columnIndexOfType).toInt()
          val _tmpGroupId: Int
          _tmpGroupId = _stmt.getLong(_columnIndexOfGroupId).toInt()
          val _tmpConditionPrice: Double
          _tmpConditionPrice = _stmt.getDouble(_columnIndexOfConditionPrice)
          val _tmpGoodId: Int?
          if (_stmt.isNull(_columnIndexOfGoodId)) {
            _tmpGoodId = null
          } else {
            _tmpGoodId = _stmt.getLong(_columnIndexOfGoodId).toInt()
          }
          val _tmpGoodNum: Int?
          if (_stmt.isNull(_columnIndexOfGoodNum)) {
            _tmpGoodNum = null
          } else {
            _tmpGoodNum = _stmt.getLong(_columnIndexOfGoodNum).toInt()
          }
          val _tmpReductionPrice: Double?
          if (_stmt.isNull(_columnIndexOfReductionPrice)) {
            _tmpReductionPrice = null
          } else {
            _tmpReductionPrice = _stmt.getDouble(_columnIndexOfReductionPrice)
          }
          val _tmpIsActive: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsActive).toInt()
          _tmpIsActive = _tmp != 0
          val _tmpRemark: String?
          if (_stmt.isNull(_columnIndexOfRemark)) {
            _tmpRemark = null
          } else {
            _tmpRemark = _stmt.getText(_columnIndexOfRemark)
          }
          val _tmpUuid: String?
          if (_stmt.isNull(_columnIndexOfUuid)) {
            _tmpUuid = null
          } else {
            _tmpUuid = _stmt.getText(_columnIndexOfUuid)
          }
          val _tmpRepeatCalculation: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfRepeatCalculation).toInt()
          _tmpRepeatCalculation = _tmp_1 != 0
          _item =
              Discount(_tmpId,_tmpName,_tmpType,_tmpGroupId,_tmpConditionPrice,_tmpGoodId,_tmpGoodNum,_tmpReductionPrice,_tmpIsActive,_tmpRemark,_tmpUuid,_tmpRepeatCalculation)
          _result.add(_item)
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Every discount of the group, active or not, each paired with its Good through the same
   * two-pass lookup.
   */
  public override suspend fun findAllWithGoodsByGroupId(groupId: Int): List<DiscountWithGood> {
    val _sql: String = "SELECT * FROM Discount WHERE groupId = ?"
    return performSuspending(__db, true, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, groupId.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
        val _columnIndexOfConditionPrice: Int = getColumnIndexOrThrow(_stmt, "conditionPrice")
        val _columnIndexOfGoodId: Int = getColumnIndexOrThrow(_stmt, "goodId")
        val _columnIndexOfGoodNum: Int = getColumnIndexOrThrow(_stmt, "goodNum")
        val _columnIndexOfReductionPrice: Int = getColumnIndexOrThrow(_stmt, "reductionPrice")
        val _columnIndexOfIsActive: Int = getColumnIndexOrThrow(_stmt, "isActive")
        val _columnIndexOfRemark: Int = getColumnIndexOrThrow(_stmt, "remark")
        val _columnIndexOfUuid: Int = getColumnIndexOrThrow(_stmt, "uuid")
        val _columnIndexOfRepeatCalculation: Int = getColumnIndexOrThrow(_stmt, "repeatCalculation")
        val _collectionGood: LongSparseArray<Good?> = LongSparseArray()
        while (_stmt.step()) {
          val _tmpKey: Long?
          if (_stmt.isNull(_columnIndexOfGoodId)) {
            _tmpKey = null
          } else {
            _tmpKey = _stmt.getLong(_columnIndexOfGoodId)
          }
          if (_tmpKey != null) {
            _collectionGood.put(_tmpKey, null)
          }
        }
        // Rewinds so the mapping loop sees the rows the key pass has already consumed.
        _stmt.reset()
        __fetchRelationshipGood(_connection, _collectionGood)
        val _result: MutableList<DiscountWithGood> = mutableListOf()
        while (_stmt.step()) {
          val _item: DiscountWithGood
          val _tmpDiscount: Discount
          val _tmpId: Int?
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null
          } else {
            _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          }
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpType: Int
          _tmpType = _stmt.getLong(_columnIndexOfType).toInt()
          val _tmpGroupId: Int
          _tmpGroupId = _stmt.getLong(_columnIndexOfGroupId).toInt()
          val _tmpConditionPrice: Double
          _tmpConditionPrice = _stmt.getDouble(_columnIndexOfConditionPrice)
          val _tmpGoodId: Int?
          if (_stmt.isNull(_columnIndexOfGoodId)) {
            _tmpGoodId = null
          } else {
            _tmpGoodId = _stmt.getLong(_columnIndexOfGoodId).toInt()
          }
          val _tmpGoodNum: Int?
          if (_stmt.isNull(_columnIndexOfGoodNum)) {
            _tmpGoodNum = null
          } else {
            _tmpGoodNum = _stmt.getLong(_columnIndexOfGoodNum).toInt()
          }
          val _tmpReductionPrice: Double?
          if (_stmt.isNull(_columnIndexOfReductionPrice)) {
            _tmpReductionPrice = null
          } else {
            _tmpReductionPrice = _stmt.getDouble(_columnIndexOfReductionPrice)
          }
          val _tmpIsActive: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsActive).toInt()
          _tmpIsActive = _tmp != 0
          val _tmpRemark: String?
          if (_stmt.isNull(_columnIndexOfRemark)) {
            _tmpRemark = null
          } else {
            _tmpRemark = _stmt.getText(_columnIndexOfRemark)
          }
          val _tmpUuid: String?
          if (_stmt.isNull(_columnIndexOfUuid)) {
            _tmpUuid = null
          } else {
            _tmpUuid = _stmt.getText(_columnIndexOfUuid)
          }
          val _tmpRepeatCalculation: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfRepeatCalculation).toInt()
          _tmpRepeatCalculation = _tmp_1 != 0
          _tmpDiscount =
              Discount(_tmpId,_tmpName,_tmpType,_tmpGroupId,_tmpConditionPrice,_tmpGoodId,_tmpGoodNum,_tmpReductionPrice,_tmpIsActive,_tmpRemark,_tmpUuid,_tmpRepeatCalculation)
          val _tmpGoodRelation: Good?
          val _tmpKey_1: Long?
          if (_stmt.isNull(_columnIndexOfGoodId)) {
            _tmpKey_1 = null
          } else {
            _tmpKey_1 = _stmt.getLong(_columnIndexOfGoodId)
          }
          if (_tmpKey_1 != null) {
            _tmpGoodRelation = _collectionGood.get(_tmpKey_1)
          } else {
            _tmpGoodRelation = null
          }
          // The Good may be null both for discounts with no goodId and for goodIds with no
          // matching Good row.
          _item = DiscountWithGood(_tmpDiscount,_tmpGoodRelation)
          _result.add(_item)
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * LIMIT 1 with no ORDER BY: if several rows share the uuid, which one comes back is not fixed by
   * this query; no match gives null.
   */
  public override suspend fun findByUUID(uuid: String): Discount? {
    val _sql: String = "SELECT * FROM Discount WHERE uuid = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The uuid is bound as text exactly as given; the parameter is a non-null String, so NULL
        // can't be bound here.
        _stmt.bindText(_argIndex, uuid)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
        val _columnIndexOfConditionPrice: Int = getColumnIndexOrThrow(_stmt, "conditionPrice")
        val _columnIndexOfGoodId: Int = getColumnIndexOrThrow(_stmt, "goodId")
        val _columnIndexOfGoodNum: Int = getColumnIndexOrThrow(_stmt, "goodNum")
        val _columnIndexOfReductionPrice: Int = getColumnIndexOrThrow(_stmt, "reductionPrice")
        val _columnIndexOfIsActive: Int = getColumnIndexOrThrow(_stmt, "isActive")
        val _columnIndexOfRemark: Int = getColumnIndexOrThrow(_stmt, "remark")
        val _columnIndexOfUuid: Int = getColumnIndexOrThrow(_stmt, "uuid")
        val _columnIndexOfRepeatCalculation: Int = getColumnIndexOrThrow(_stmt, "repeatCalculation")
        val _result: Discount?
        if (_stmt.step()) {
          val _tmpId: Int?
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null
          } else {
            _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          }
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpType: Int
          _tmpType = _stmt.getLong(_columnIndexOfType).toInt()
          val _tmpGroupId: Int
          _tmpGroupId = _stmt.getLong(_columnIndexOfGroupId).toInt()
          val _tmpConditionPrice: Double
          _tmpConditionPrice = _stmt.getDouble(_columnIndexOfConditionPrice)
          val _tmpGoodId: Int?
          if (_stmt.isNull(_columnIndexOfGoodId)) {
            _tmpGoodId = null
          } else {
            _tmpGoodId = _stmt.getLong(_columnIndexOfGoodId).toInt()
          }
          val _tmpGoodNum: Int?
          if (_stmt.isNull(_columnIndexOfGoodNum)) {
            _tmpGoodNum = null
          } else {
            _tmpGoodNum = _stmt.getLong(_columnIndexOfGoodNum).toInt()
          }
          val _tmpReductionPrice: Double?
          if (_stmt.isNull(_columnIndexOfReductionPrice)) {
            _tmpReductionPrice = null
          } else {
            _tmpReductionPrice = _stmt.getDouble(_columnIndexOfReductionPrice)
          }
          val _tmpIsActive: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsActive).toInt()
          _tmpIsActive = _tmp != 0
          val _tmpRemark: String?
          if (_stmt.isNull(_columnIndexOfRemark)) {
            _tmpRemark = null
          } else {
            _tmpRemark = _stmt.getText(_columnIndexOfRemark)
          }
          val _tmpUuid: String?
          if (_stmt.isNull(_columnIndexOfUuid)) {
            _tmpUuid = null
          } else {
            _tmpUuid = _stmt.getText(_columnIndexOfUuid)
          }
          val _tmpRepeatCalculation: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfRepeatCalculation).toInt()
          _tmpRepeatCalculation = _tmp_1 != 0
          _result =
              Discount(_tmpId,_tmpName,_tmpType,_tmpGroupId,_tmpConditionPrice,_tmpGoodId,_tmpGoodNum,_tmpReductionPrice,_tmpIsActive,_tmpRemark,_tmpUuid,_tmpRepeatCalculation)
        } else {
          _result = null
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun findAllWithUUIDByGroupId(groupId: Int): List<Discount> {
    // Active and inactive rows alike are returned; NULL and the empty string are filtered out,
    // while a uuid made only of spaces still passes.
    val _sql: String = "SELECT * FROM Discount WHERE groupId = ? AND uuid IS NOT NULL AND uuid != ''"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, groupId.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
        val _columnIndexOfConditionPrice: Int = getColumnIndexOrThrow(_stmt, "conditionPrice")
        val _columnIndexOfGoodId: Int = getColumnIndexOrThrow(_stmt, "goodId")
        val _columnIndexOfGoodNum: Int = getColumnIndexOrThrow(_stmt, "goodNum")
        val _columnIndexOfReductionPrice: Int = getColumnIndexOrThrow(_stmt, "reductionPrice")
        val _columnIndexOfIsActive: Int = getColumnIndexOrThrow(_stmt, "isActive")
        val _columnIndexOfRemark: Int = getColumnIndexOrThrow(_stmt, "remark")
        val _columnIndexOfUuid: Int = getColumnIndexOrThrow(_stmt, "uuid")
        val _columnIndexOfRepeatCalculation: Int = getColumnIndexOrThrow(_stmt, "repeatCalculation")
        val _result: MutableList<Discount> = mutableListOf()
        while (_stmt.step()) {
          val _item: Discount
          val _tmpId: Int?
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null
          } else {
            _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          }
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpType: Int
          _tmpType = _stmt.getLong(_columnIndexOfType).toInt()
          val _tmpGroupId: Int
          _tmpGroupId = _stmt.getLong(_columnIndexOfGroupId).toInt()
          val _tmpConditionPrice: Double
          _tmpConditionPrice = _stmt.getDouble(_columnIndexOfConditionPrice)
          val _tmpGoodId: Int?
          if (_stmt.isNull(_columnIndexOfGoodId)) {
            _tmpGoodId = null
          } else {
            _tmpGoodId = _stmt.getLong(_columnIndexOfGoodId).toInt()
          }
          val _tmpGoodNum: Int?
          if (_stmt.isNull(_columnIndexOfGoodNum)) {
            _tmpGoodNum = null
          } else {
            _tmpGoodNum = _stmt.getLong(_columnIndexOfGoodNum).toInt()
          }
          val _tmpReductionPrice: Double?
          if (_stmt.isNull(_columnIndexOfReductionPrice)) {
            _tmpReductionPrice = null
          } else {
            _tmpReductionPrice = _stmt.getDouble(_columnIndexOfReductionPrice)
          }
          val _tmpIsActive: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsActive).toInt()
          _tmpIsActive = _tmp != 0
          val _tmpRemark: String?
          if (_stmt.isNull(_columnIndexOfRemark)) {
            _tmpRemark = null
          } else {
            _tmpRemark = _stmt.getText(_columnIndexOfRemark)
          }
          val _tmpUuid: String?
          if (_stmt.isNull(_columnIndexOfUuid)) {
            _tmpUuid = null
          } else {
            _tmpUuid = _stmt.getText(_columnIndexOfUuid)
          }
          val _tmpRepeatCalculation: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfRepeatCalculation).toInt()
          _tmpRepeatCalculation = _tmp_1 != 0
          _item =
              Discount(_tmpId,_tmpName,_tmpType,_tmpGroupId,_tmpConditionPrice,_tmpGoodId,_tmpGoodNum,_tmpReductionPrice,_tmpIsActive,_tmpRemark,_tmpUuid,_tmpRepeatCalculation)
          _result.add(_item)
        }
        // Returns an empty list when the group has no discount with a non-empty uuid.
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Fills _map in place: each key is a Good id, and on return a key maps to its Good if a row with
   * that id exists and stays null otherwise. It only uses the connection passed in, so it runs
   * inside the caller's transaction.
   */
  private fun __fetchRelationshipGood(_connection: SQLiteConnection, _map: LongSparseArray<Good?>):
      Unit {
    // No keys means no query, which also avoids building an IN () list with zero placeholders.
    if (_map.isEmpty()) {
      return
    }
    // Splits large key sets so no statement binds more than 999 parameters:
    // recursiveFetchLongSparseArray passes this method chunks of up to 999 keys and, with false,
    // copies each chunk's loaded Goods back into _map. Example: 2,500 keys become chunks of 999,
    // 999 and 502.
    if (_map.size() > 999) {
      recursiveFetchLongSparseArray(_map, false) { _tmpMap ->
        __fetchRelationshipGood(_connection, _tmpMap)
      }
      return
    }
    val _stringBuilder: StringBuilder = StringBuilder()
    // The column list is explicit, so the row reader below can use fixed positions 0 to 8 instead
    // of name lookups.
    _stringBuilder.append("SELECT `id`,`groupId`,`name`,`price`,`remark`,`stock`,`img`,`setIds`,`uuid` FROM `Good` WHERE `id` IN (")
    val _inputSize: Int = _map.size()
    // appendPlaceholders writes one ? per key, comma-separated; two keys give `IN (?,?)`.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    
    try {
      // Keys are bound in the map's index order starting at parameter 1; the order doesn't affect
      // the result because rows are matched back by id, not by position.
      var _argIndex: Int = 1
      for (i in 0 until _map.size()) {
        _stmt.bindLong(_argIndex, _map.keyAt(i))
        _argIndex++
      }
      // Only id is located by name; getColumnIndex returns -1 when it is absent, and the early
      // return then leaves every value null.
      val _columnIndexOfId: Int = getColumnIndex(_stmt, "id")
      if (_columnIndexOfId == (-1)) {
        return
      }
      while (_stmt.step()) {
        val _tmpKey: Long?
        if (_stmt.isNull(_columnIndexOfId)) {
          _tmpKey = null
        } else {
          _tmpKey = _stmt.getLong(_columnIndexOfId)
        }
        if (_tmpKey != null) {
          // Stores only rows whose id was asked for; the IN filter already limits results to these
          // keys, so this holds for each returned row.
          if (_map.containsKey(_tmpKey)) {
            val _tmpValue: Good
            val _tmpId: Int?
            if (_stmt.isNull(0)) {
              _tmpId = null
            } else {
              _tmpId = _stmt.getLong(0).toInt()
            }
            val _tmpGroupId: Int
            _tmpGroupId = _stmt.getLong(1).toInt()
            val _tmpName: String
            _tmpName = _stmt.getText(2)
            val _tmpPrice: Double
            _tmpPrice = _stmt.getDouble(3)
            val _tmpRemark: String?
            if (_stmt.isNull(4)) {
              _tmpRemark = null
            } else {
              _tmpRemark = _stmt.getText(4)
            }
            val _tmpStock: Int
            _tmpStock = _stmt.getLong(5).toInt()
            val _tmpImg: String?
            if (_stmt.isNull(6)) {
              _tmpImg = null
            } else {
              _tmpImg = _stmt.getText(6)
            }
            val _tmpSetIds: String?
            if (_stmt.isNull(7)) {
              _tmpSetIds = null
            } else {
              _tmpSetIds = _stmt.getText(7)
            }
            val _tmpUuid: String?
            if (_stmt.isNull(8)) {
              _tmpUuid = null
            } else {
              _tmpUuid = _stmt.getText(8)
            }
            // Arguments must follow the Good constructor's parameter order.
            _tmpValue =
                Good(_tmpId,_tmpGroupId,_tmpName,_tmpPrice,_tmpRemark,_tmpStock,_tmpImg,_tmpSetIds,_tmpUuid)
            // Overwrites the null placeholder, so the caller's second pass finds this Good under
            // the same key.
            _map.put(_tmpKey, _tmpValue)
          }
        }
      }
    } finally {
      // Runs after the early return on a missing id column as well as after an exception, so the
      // statement is always released.
      _stmt.close()
    }
  }

  /**
   * Lists the type converter classes this DAO needs. It is empty because each column here is read
   * and written directly as an integer, double or text, with Booleans handled as 1/0 integers.
   */
  public companion object {
    public val requiredConverters: List<KClass<*>>
      get() = emptyList()
  }
}
