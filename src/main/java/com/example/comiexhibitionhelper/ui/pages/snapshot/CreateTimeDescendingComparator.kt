/*
 * Sorts TicketSnapshot values by createTime, converted with toInstantTimestamp, from largest to
 * smallest.
 */
package com.example.comiexhibitionhelper.ui.pages.snapshot

import com.example.comiexhibitionhelper.data.model.TicketSnapshot
import com.example.comiexhibitionhelper.service.toInstantTimestamp

// Orders snapshots newest first by creation time.
class CreateTimeDescendingComparator : Comparator<TicketSnapshot> {
    /**
     * Passing b before a to compareValues reverses the order, and a null snapshot throws
     * NullPointerException.
     */
    override fun compare(
        a: TicketSnapshot?,
        b: TicketSnapshot?
    ): Int = compareValues(
        b!!.createTime.toInstantTimestamp(),
        a!!.createTime.toInstantTimestamp()
    )
}
