/*
 * Prints text as printGoodBarCode does: connect, print through printFormattedText, then
 * disconnect.
 */
package com.example.comiexhibitionhelper.ui.pages.goods

import com.example.comiexhibitionhelper.data.model.AppUIContext
import com.example.comiexhibitionhelper.data.model.BlueToothVM
import com.example.comiexhibitionhelper.ui.components.SnackbarType
import com.example.comiexhibitionhelper.ui.components.UseMessageParams

suspend fun printGoodQr(
    vm: BlueToothVM,
    text: String,
    context: AppUIContext
) {
    // On a failed connection, the lambda posts an error snackbar.
    val printer = vm.connectPrinter {
        context.useMessage(
            UseMessageParams(
                msg = "连接打印机失败",
                type = SnackbarType.Error
            )
        )
    }
    // If connectPrinter yields null, the ?. chain stops before printing or disconnecting.
    printer?.printFormattedText(text)?.disconnectPrinter()
}
