package com.example.comiexhibitionhelper

import android.os.Looper
import androidx.datastore.preferences.core.edit
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until [done] holds; Room and the network work on their own threads. */
fun idleUntil(timeoutMs: Long = 10_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(10)
    }
}

/** Clears what a test run leaves in the process: the settings file and the open database. */
fun resetApp(context: android.content.Context) {
    kotlinx.coroutines.runBlocking {
        context.dataStore.edit { it.clear() }
    }
    com.example.comiexhibitionhelper.data.model.GlobalStore.db.value?.close()
    com.example.comiexhibitionhelper.data.model.GlobalStore.clear()
}

/** Draws the activity's window into a PNG under target/. */
fun screenshot(activity: android.app.Activity, name: String) = screenshot(activity.window.decorView, name)

/** Draws a window's view (e.g. a dialog's decorView) into a PNG under target/. */
fun screenshot(view: android.view.View, name: String) {
    val bitmap = android.graphics.Bitmap.createBitmap(view.width, view.height, android.graphics.Bitmap.Config.ARGB_8888)
    view.draw(android.graphics.Canvas(bitmap))
    java.io.File("target/$name.png").outputStream().use { bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }
}
