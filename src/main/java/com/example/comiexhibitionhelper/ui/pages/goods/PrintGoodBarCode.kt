/*
 * Connects to a printer through the Bluetooth view model, prints the given text, then disconnects.
 */
package com.example.comiexhibitionhelper.ui.pages.goods

import com.example.comiexhibitionhelper.data.model.AppUIContext
import com.example.comiexhibitionhelper.data.model.BlueToothVM
import com.example.comiexhibitionhelper.ui.components.SnackbarType
import com.example.comiexhibitionhelper.ui.components.UseMessageParams

suspend fun printGoodBarCode(
    vm: BlueToothVM,
    text: String,
    context: AppUIContext
) {
    // The lambda reports a failed connection through the UI context as an error snackbar.
    val printer = vm.connectPrinter {
        context.useMessage(
            UseMessageParams(
                msg = "连接打印机失败",
                type = SnackbarType.Error
            )
        )
    }
    // When connectPrinter returns null, nothing is printed; disconnectPrinter runs on
    // printFormattedText's result, only if that is non-null.
    printer?.printFormattedText(text)?.disconnectPrinter()

}
