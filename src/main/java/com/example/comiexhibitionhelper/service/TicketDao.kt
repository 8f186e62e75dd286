package com.example.comiexhibitionhelper.service

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import com.example.comiexhibitionhelper.data.model.room.Ticket
import com.example.comiexhibitionhelper.data.model.room.TicketGood
import com.example.comiexhibitionhelper.data.model.room.TicketOnlyUUID
import com.example.comiexhibitionhelper.data.model.room.TicketWithGoods

@Dao
interface TicketDao {
  /** Returns the new row id. */
  @Insert suspend fun createTicket(ticket: Ticket): Long

  @Insert suspend fun connectTicketGoods(vararg ticketGood: TicketGood)

  @Transaction
  @Query("SELECT * FROM Ticket")
  suspend fun findAllWithGoodsAndDiscounts(): List<TicketWithGoods>

  @Query("SELECT * FROM Ticket") suspend fun findAllTickets(): List<Ticket>

  @Query("SELECT * FROM TicketGood") suspend fun findAllTicketGoods(): List<TicketGood>

  /** Sets the uuid of each ticket by id; returns the number of rows changed. */
  @Update(entity = Ticket::class) suspend fun updateUUID(vararg ticket: TicketOnlyUUID): Int
}
