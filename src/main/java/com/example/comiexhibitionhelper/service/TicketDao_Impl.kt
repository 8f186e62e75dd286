/*
 * Gives the ticket DAO its SQLite access through Room. Each insert, update and delete goes through
 * an adapter object that owns one SQL statement and binds an entity's fields to its placeholders
 * by position. Each DAO method wraps one adapter call or query in performSuspending on the shared
 * database. Reads go through the file-level queryAll with a row reader (readTicket,
 * readTicketGood, readDiscountTicketGood) that builds an entity from the current row by column
 * name. findAllWithGoodsAndDiscounts joins tickets, goods and both line tables in memory rather
 * than in SQL.
 */
package com.example.comiexhibitionhelper.service

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import com.example.comiexhibitionhelper.data.model.room.DiscountTicketGood
import com.example.comiexhibitionhelper.data.model.room.DiscountTicketGoodWithGood
import com.example.comiexhibitionhelper.data.model.room.Ticket
import com.example.comiexhibitionhelper.data.model.room.TicketGood
import com.example.comiexhibitionhelper.data.model.room.TicketGoodWithGood
import com.example.comiexhibitionhelper.data.model.room.TicketOnlyUUID
import com.example.comiexhibitionhelper.data.model.room.TicketWithGoods

/**
 * What Room's annotation processor would generate for TicketDao, written by hand in the style of
 * DiscountDao_Impl.
 */
public class TicketDao_Impl(
  private val __db: RoomDatabase,
) : TicketDao {
  /**
   * Inserts a whole Ticket. The eight bind positions must follow the column list in createQuery,
   * because placeholders are filled by index. With OR ABORT, a constraint violation fails the
   * statement instead of replacing the existing row.
   */
  private val __insertAdapterOfTicket: EntityInsertAdapter<Ticket> = object :
      EntityInsertAdapter<Ticket>() {
    protected override fun createQuery(): String =
        "INSERT OR ABORT INTO `Ticket` (`id`,`groupId`,`total`,`createTime`,`remark`,`customId`,`uuid`,`reductionPrice`) VALUES (?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: Ticket) {
      statement.bindNullable(1, entity.id)
      statement.bindNullable(2, entity.groupId)
      statement.bindDouble(3, entity.total)
      statement.bindText(4, entity.createTime)
      statement.bindNullable(5, entity.remark)
      statement.bindNullable(6, entity.customId)
      statement.bindNullable(7, entity.uuid)
      statement.bindNullable(8, entity.reductionPrice)
    }
  }

  /**
   * Inserts a ticket line. number and goodId are Int fields widened to Long for bindLong, while
   * id, ticketId and remark go through bindNullable.
   */
  private val __insertAdapterOfTicketGood: EntityInsertAdapter<TicketGood> = object :
      EntityInsertAdapter<TicketGood>() {
    protected override fun createQuery(): String =
        "INSERT OR ABORT INTO `TicketGood` (`id`,`ticketId`,`number`,`goodId`,`remark`) VALUES (?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: TicketGood) {
      statement.bindNullable(1, entity.id)
      statement.bindNullable(2, entity.ticketId)
      statement.bindLong(3, entity.number.toLong())
      statement.bindLong(4, entity.goodId.toLong())
      statement.bindNullable(5, entity.remark)
    }
  }

  /**
   * Same layout as the TicketGood adapter with discountId added at position 5, so remark moves to
   * position 6.
   */
  private val __insertAdapterOfDiscountTicketGood: EntityInsertAdapter<DiscountTicketGood> = object :
      EntityInsertAdapter<DiscountTicketGood>() {
    protected override fun createQuery(): String =
        "INSERT OR ABORT INTO `DiscountTicketGood` (`id`,`ticketId`,`number`,`goodId`,`discountId`,`remark`) VALUES (?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: DiscountTicketGood) {
      statement.bindNullable(1, entity.id)
      statement.bindNullable(2, entity.ticketId)
      statement.bindLong(3, entity.number.toLong())
      statement.bindLong(4, entity.goodId.toLong())
      statement.bindNullable(5, entity.discountId)
      statement.bindNullable(6, entity.remark)
    }
  }

  /**
   * Deletes by primary key only: bind reads nothing but id, so a copy with stale other fields
   * still removes the right row.
   */
  private val __deleteAdapterOfTicketGood: EntityDeleteOrUpdateAdapter<TicketGood> = object :
      EntityDeleteOrUpdateAdapter<TicketGood>() {
    protected override fun createQuery(): String = "DELETE FROM `TicketGood` WHERE `id` = ?"

    protected override fun bind(statement: SQLiteStatement, entity: TicketGood) {
      statement.bindNullable(1, entity.id)
    }
  }

  /**
   * Updates a Ticket row from the narrower TicketOnlyUUID. Positions 1 and 3 bind the same id, so
   * id is written back to itself and only uuid really changes. An id that matches no row changes
   * nothing and adds 0 to the count.
   */
  private val __updateAdapterOfTicketOnlyUUIDAsTicket: EntityDeleteOrUpdateAdapter<TicketOnlyUUID> =
      object : EntityDeleteOrUpdateAdapter<TicketOnlyUUID>() {
    protected override fun createQuery(): String =
        "UPDATE OR ABORT `Ticket` SET `id` = ?,`uuid` = ? WHERE `id` = ?"

    protected override fun bind(statement: SQLiteStatement, entity: TicketOnlyUUID) {
      statement.bindLong(1, entity.id.toLong())
      statement.bindNullable(2, entity.uuid)
      statement.bindLong(3, entity.id.toLong())
    }
  }

  /**
   * Rewrites every column of the row with a matching id. Position 9 binds the id again for the
   * WHERE clause, so the nine binds are the eight SET columns in order followed by the key.
   */
  private val __updateAdapterOfTicket: EntityDeleteOrUpdateAdapter<Ticket> = object :
      EntityDeleteOrUpdateAdapter<Ticket>() {
    protected override fun createQuery(): String =
        "UPDATE OR ABORT `Ticket` SET `id` = ?,`groupId` = ?,`total` = ?,`createTime` = ?,`remark` = ?,`customId` = ?,`uuid` = ?,`reductionPrice` = ? WHERE `id` = ?"

    protected override fun bind(statement: SQLiteStatement, entity: Ticket) {
      statement.bindNullable(1, entity.id)
      statement.bindNullable(2, entity.groupId)
      statement.bindDouble(3, entity.total)
      statement.bindText(4, entity.createTime)
      statement.bindNullable(5, entity.remark)
      statement.bindNullable(6, entity.customId)
      statement.bindNullable(7, entity.uuid)
      statement.bindNullable(8, entity.reductionPrice)
      statement.bindNullable(9, entity.id)
    }
  }

  /**
   * Only the id is bound, so the other Ticket fields play no part in choosing the row.
   */
  private val __deleteAdapterOfTicket: EntityDeleteOrUpdateAdapter<Ticket> = object :
      EntityDeleteOrUpdateAdapter<Ticket>() {
    protected override fun createQuery(): String = "DELETE FROM `Ticket` WHERE `id` = ?"

    protected override fun bind(statement: SQLiteStatement, entity: Ticket) {
      statement.bindNullable(1, entity.id)
    }
  }

  private val __deleteAdapterOfDiscountTicketGood: EntityDeleteOrUpdateAdapter<DiscountTicketGood> =
      object : EntityDeleteOrUpdateAdapter<DiscountTicketGood>() {
    protected override fun createQuery(): String = "DELETE FROM `DiscountTicketGood` WHERE `id` = ?"

    protected override fun bind(statement: SQLiteStatement, entity: DiscountTicketGood) {
      statement.bindNullable(1, entity.id)
    }
  }

  /**
   * Runs as a write inside a transaction (read-only false, transaction true). Returns the id of
   * the inserted row, so lines inserted later can point at it through ticketId.
   */
  public override suspend fun createTicket(ticket: Ticket): Long =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfTicket.insertAndReturnId(_connection, ticket)
  }

  /**
   * All the given lines are inserted in one transaction, so if one of them aborts on a constraint,
   * the exception rolls the whole batch back.
   */
  public override suspend fun connectTicketGoods(vararg ticketGood: TicketGood): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfTicketGood.insert(_connection, ticketGood)
  }

  public override suspend fun connectDiscountTicketGoods(vararg discountTicketGood: DiscountTicketGood): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfDiscountTicketGood.insert(_connection, discountTicketGood)
  }

  /**
   * Read-only and outside a transaction; an empty table gives an empty list.
   */
  public override suspend fun findAllTicketGoods(): List<TicketGood> =
      performSuspending(__db, true, false) { _connection ->
    _connection.queryAll("SELECT * FROM TicketGood", ::readTicketGood)
  }

  public override suspend fun findAllDiscountTicketGoods(): List<DiscountTicketGood> =
      performSuspending(__db, true, false) { _connection ->
    _connection.queryAll("SELECT * FROM DiscountTicketGood", ::readDiscountTicketGood)
  }

  /**
   * Returns the total number of rows deleted across all arguments. A line whose id is not stored
   * counts 0, so the result can be smaller than the number passed.
   */
  public override suspend fun deleteTicketGoods(vararg ticketGood: TicketGood): Int =
      performSuspending(__db, false, true) { _connection ->
    __deleteAdapterOfTicketGood.handleMultiple(_connection, ticketGood)
  }

  /**
   * Returns how many Ticket rows were updated in total. Each argument adds 1 when its id exists
   * and 0 when it does not.
   */
  public override suspend fun updateUUID(vararg ticket: TicketOnlyUUID): Int =
      performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfTicketOnlyUUIDAsTicket.handleMultiple(_connection, ticket)
  }

  /**
   * Returns 1 when a row with ticket.id exists and 0 otherwise.
   */
  public override suspend fun updateTicket(ticket: Ticket): Int =
      performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfTicket.handle(_connection, ticket)
  }

  /**
   * Returns 1 when a row with ticket.id was deleted and 0 otherwise.
   */
  public override suspend fun deleteTicket(ticket: Ticket): Int =
      performSuspending(__db, false, true) { _connection ->
    __deleteAdapterOfTicket.handle(_connection, ticket)
  }

  public override suspend fun deleteDiscountTicketGoods(vararg discountTicketGood: DiscountTicketGood): Int =
      performSuspending(__db, false, true) { _connection ->
    __deleteAdapterOfDiscountTicketGood.handleMultiple(_connection, discountTicketGood)
  }

  public override suspend fun findAllTickets(): List<Ticket> =
      performSuspending(__db, true, false) { _connection ->
    _connection.queryAll("SELECT * FROM Ticket", ::readTicket)
  }

  /**
   * Runs in one transaction, so the tickets and their lines are read from one state of the
   * database. Lines whose good no longer exists are left out.
   */
  public override suspend fun findAllWithGoodsAndDiscounts(): List<TicketWithGoods> =
      performSuspending(__db, true, true) { _connection ->
    val _tickets = _connection.queryAll("SELECT * FROM Ticket", ::readTicket)
    // Goods keyed by id for the lookups below. If two goods share an id, associateBy keeps the
    // last one read.
    val _goods = _connection.queryAll("SELECT * FROM Good", ::readGood).associateBy { it.id }
    // Grouping the lines by ticketId lets each ticket find its lines with one map lookup instead
    // of one query per ticket. For example, lines with ticketId 3, 3, 5 give {3: two lines, 5: one
    // line}.
    val _ticketGoods = _connection.queryAll("SELECT * FROM TicketGood", ::readTicketGood)
        .groupBy { it.ticketId }
    val _discountTicketGoods = _connection
        .queryAll("SELECT * FROM DiscountTicketGood", ::readDiscountTicketGood)
        .groupBy { it.ticketId }
    // Builds one TicketWithGoods per ticket, in the order the Ticket query returned them. A ticket
    // with no lines gets two empty lists through orEmpty.
    _tickets.map { _ticket ->
      TicketWithGoods(
        _ticket,
        _ticketGoods[_ticket.id].orEmpty().mapNotNull { _line ->
          _goods[_line.goodId]?.let { TicketGoodWithGood(_line, it) }
        },
        _discountTicketGoods[_ticket.id].orEmpty().mapNotNull { _line ->
          _goods[_line.goodId]?.let { DiscountTicketGoodWithGood(_line, it) }
        },
      )
    }
  }
}

/**
 * Prepares sql, binds args to the placeholders in order, and collects read(statement) for every
 * row that step() reaches. No rows gives an empty list.
 */
internal fun <T> SQLiteConnection.queryAll(
  sql: String,
  read: (SQLiteStatement) -> T,
  vararg args: Any?,
): List<T> {
  val _stmt: SQLiteStatement = prepare(sql)
  try {
    // SQLite placeholders are numbered from 1, hence index + 1: args[0] fills the first ?.
    args.forEachIndexed { index, value -> _stmt.bindNullable(index + 1, value) }
    val _result: MutableList<T> = mutableListOf()
    // read runs while the statement is positioned on the current row, so it must take every column
    // it needs before the next step.
    while (_stmt.step()) _result.add(read(_stmt))
    return _result
  } finally {
    _stmt.close()
  }
}

/**
 * Columns are found by name, so the column order of SELECT * does not matter. total and createTime
 * go through getColumnIndexOrThrow and throw if that column is missing.
 */
internal fun readTicket(_stmt: SQLiteStatement): Ticket = Ticket(
  id = _stmt.getIntOrNull("id"),
  groupId = _stmt.getIntOrNull("groupId"),
  total = _stmt.getDouble(getColumnIndexOrThrow(_stmt, "total")),
  createTime = _stmt.getText(getColumnIndexOrThrow(_stmt, "createTime")),
  remark = _stmt.getTextOrNull("remark"),
  customId = _stmt.getTextOrNull("customId"),
  uuid = _stmt.getTextOrNull("uuid"),
  reductionPrice = _stmt.getDoubleOrNull("reductionPrice"),
)

/**
 * number and goodId are read as Long and narrowed with toInt, which keeps only the low 32 bits of
 * the value.
 */
internal fun readTicketGood(_stmt: SQLiteStatement): TicketGood = TicketGood(
  id = _stmt.getIntOrNull("id"),
  ticketId = _stmt.getIntOrNull("ticketId"),
  number = _stmt.getLong(getColumnIndexOrThrow(_stmt, "number")).toInt(),
  goodId = _stmt.getLong(getColumnIndexOrThrow(_stmt, "goodId")).toInt(),
  remark = _stmt.getTextOrNull("remark"),
)

/**
 * Reads the same columns as readTicketGood, plus discountId read as nullable.
 */
internal fun readDiscountTicketGood(_stmt: SQLiteStatement): DiscountTicketGood = DiscountTicketGood(
  id = _stmt.getIntOrNull("id"),
  ticketId = _stmt.getIntOrNull("ticketId"),
  number = _stmt.getLong(getColumnIndexOrThrow(_stmt, "number")).toInt(),
  goodId = _stmt.getLong(getColumnIndexOrThrow(_stmt, "goodId")).toInt(),
  discountId = _stmt.getIntOrNull("discountId"),
  remark = _stmt.getTextOrNull("remark"),
)
