/*
 * Room data access for tickets and the TicketGood and DiscountTicketGood rows stored with them:
 * inserts, full listings, updates and deletes, with findAllWithGoodsAndDiscounts reading each
 * ticket together with its related rows.
 */
package com.example.comiexhibitionhelper.service

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import com.example.comiexhibitionhelper.data.model.room.DiscountTicketGood
import com.example.comiexhibitionhelper.data.model.room.Ticket
import com.example.comiexhibitionhelper.data.model.room.TicketGood
import com.example.comiexhibitionhelper.data.model.room.TicketOnlyUUID
import com.example.comiexhibitionhelper.data.model.room.TicketWithGoods

@Dao
interface TicketDao {
  /** Returns the new row id. */
  @Insert suspend fun createTicket(ticket: Ticket): Long

  /**
   * All given rows go in one call; under Room's default conflict strategy a row whose key already
   * exists aborts the insert.
   */
  @Insert suspend fun connectTicketGoods(vararg ticketGood: TicketGood)

  @Insert suspend fun connectDiscountTicketGoods(vararg discountTicketGood: DiscountTicketGood)

  @Query("SELECT * FROM TicketGood") suspend fun findAllTicketGoods(): List<TicketGood>

  @Query("SELECT * FROM DiscountTicketGood") suspend fun findAllDiscountTicketGoods(): List<DiscountTicketGood>

  /**
   * Rows are matched by primary key; returns how many were removed.
   */
  @Delete suspend fun deleteTicketGoods(vararg ticketGood: TicketGood): Int

  @Transaction
  @Query("SELECT * FROM Ticket")
  suspend fun findAllWithGoodsAndDiscounts(): List<TicketWithGoods>

  @Query("SELECT * FROM Ticket") suspend fun findAllTickets(): List<Ticket>

  /** Sets the uuid of each ticket by id; returns the number of rows changed. */
  @Update(entity = Ticket::class) suspend fun updateUUID(vararg ticket: TicketOnlyUUID): Int

  /** Stores the ticket's fields (remark, total, …) over the row with its id. */
  @Update suspend fun updateTicket(ticket: Ticket): Int

  @Delete suspend fun deleteTicket(ticket: Ticket): Int

  @Delete suspend fun deleteDiscountTicketGoods(vararg discountTicketGood: DiscountTicketGood): Int
}
