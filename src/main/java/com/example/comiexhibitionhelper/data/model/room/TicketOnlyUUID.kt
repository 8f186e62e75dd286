/*
 * Plain holder of an id and a nullable uuid, with no Room entity annotation.
 */
package com.example.comiexhibitionhelper.data.model.room

data class TicketOnlyUUID(val id: Int, val uuid: String?)
