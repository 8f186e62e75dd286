/*
 * Connects to the Bluetooth printer through the view model, showing an error snackbar if the
 * connection fails, then builds a ticket template from the ticket and its goods and prints it.
 */
package com.example.comiexhibitionhelper.ui.pages.ordermode

import com.example.comiexhibitionhelper.data.model.AppUIContext
import com.example.comiexhibitionhelper.data.model.BlueToothVM
import com.example.comiexhibitionhelper.data.model.Ticket
import com.example.comiexhibitionhelper.service.getTicketTemplate
import com.example.comiexhibitionhelper.ui.components.SnackbarType
import com.example.comiexhibitionhelper.ui.components.UseMessageParams

suspend fun printTicketReceipt(
    vm: BlueToothVM,
    ticket: Ticket?,
    ctx: AppUIContext
) {
    val printer = vm.connectPrinter({
        ctx.useMessage(UseMessageParams(
            msg = "连接打印机失败",
            type = SnackbarType.Error
        ))
    })
    if (printer != null) {
        // A null ticket gives an empty goods list, and the null ticket is still passed to
        // getTicketTemplate.
        val goods = ticket?.ticketGoods ?: emptyList()
        val template = getTicketTemplate(ticket, goods)
        val res = printer.printFormattedText(template)
        // Disconnect runs only when printFormattedText returns a non-null result.
        res?.disconnectPrinter()
    }
}
