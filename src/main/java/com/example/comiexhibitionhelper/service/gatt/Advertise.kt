package com.example.comiexhibitionhelper.service.gatt

import android.content.Context

/** Stops the Bluetooth LE advertising the sync service started. */
fun stopAdvertise(context: Context) {
}
