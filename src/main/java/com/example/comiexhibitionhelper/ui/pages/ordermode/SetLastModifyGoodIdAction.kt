/*
 * Function object that takes no arguments and, when invoked, stores the captured Good's id as the
 * ticket model's lastModifyGoodId.
 */
package com.example.comiexhibitionhelper.ui.pages.ordermode

import com.example.comiexhibitionhelper.data.model.Good
import com.example.comiexhibitionhelper.data.model.TicketsModel

class SetLastModifyGoodIdAction(
    private val ticketsViewModel: TicketsModel,
    private val good: Good
) : Function0<Unit> {
    override fun invoke() {
        ticketsViewModel.lastModifyGoodId = good.id
    }
}
