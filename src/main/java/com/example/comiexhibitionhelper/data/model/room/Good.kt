/*
 * A Room row for a good; a null id makes Room assign one on insert.
 */
package com.example.comiexhibitionhelper.data.model.room

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * stock starts at 0; the field order matches the Good columns listed in AppDatabase_Impl.
 */
@Entity
data class Good(
    @PrimaryKey(autoGenerate = true) val id: Int? = null,
    val groupId: Int,
    val name: String,
    val price: Double,
    val remark: String? = null,
    val stock: Int = 0,
    val img: String? = null,
    val setIds: String? = null,
    val uuid: String? = null,
)
