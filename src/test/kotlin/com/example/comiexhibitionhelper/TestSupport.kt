package com.example.comiexhibitionhelper

import android.os.Looper
import androidx.compose.ui.test.filter
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onChildren
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onParent
import androidx.compose.ui.test.performClick
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.launch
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
    // DataStore runs an edit's block in its caller's context, so an edit the page started on the
    // main thread must be let through while this one waits: the main looper keeps running.
    @OptIn(kotlinx.coroutines.DelicateCoroutinesApi::class)
    val clear = kotlinx.coroutines.GlobalScope.launch(kotlinx.coroutines.Dispatchers.IO) {
        context.dataStore.edit { it.clear() }
    }
    idleUntil { clear.isCompleted }
    com.example.comiexhibitionhelper.data.model.GlobalStore.db.value?.close()
    com.example.comiexhibitionhelper.data.model.GlobalStore.clear()
    com.example.comiexhibitionhelper.data.model.GlobalStore.enableBlueTooth.value = false
    // A request whose scope's looper is gone never ends; the next test starts with none.
    com.example.comiexhibitionhelper.service.pendingRequests.value = 0
    // The shared AndroidViewModel factory keeps the first test's Application, and with it that
    // test's files directory, for every later test.
    androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
        .apply { isAccessible = true }.set(null, null)
}

/** Draws the activity's window into a PNG under target/. */
fun screenshot(activity: android.app.Activity, name: String) = screenshot(activity.window.decorView, name)

/** Draws a window's view (e.g. a dialog's decorView) into a PNG under target/. */
fun screenshot(view: android.view.View, name: String) {
    val bitmap = android.graphics.Bitmap.createBitmap(view.width, view.height, android.graphics.Bitmap.Config.ARGB_8888)
    view.draw(android.graphics.Canvas(bitmap))
    java.io.File("target/$name.png").outputStream().use { bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }
}

/** Settings of a later start: a local group whose database is open, as the Welcome page leaves them. */
fun storeLocalGroup(context: android.content.Context, name: String = "漫研社") = kotlinx.coroutines.runBlocking {
    val prefs = com.example.comiexhibitionhelper.service.PreferencesManager(context)
    prefs.editString(com.example.comiexhibitionhelper.service.PreferencesKeys.DatabaseType.value, "Local")
    prefs.editString(com.example.comiexhibitionhelper.service.PreferencesKeys.LocalGroupName.value, name)
    prefs.editString(com.example.comiexhibitionhelper.service.PreferencesKeys.LocalDatabaseAddress.value, name)
    com.example.comiexhibitionhelper.service.connectLocalDatabase(context, name)
    com.example.comiexhibitionhelper.data.model.GlobalStore.localDatabaseAddress.value = name
}

/** Waits (up to 10 s) until some node shows [text]. */
fun androidx.compose.ui.test.junit4.ComposeTestRule.waitForText(text: String) =
    waitUntil(10_000) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

/** Taps the bottom bar's tab labelled [label] (its button sits above the label). */
fun androidx.compose.ui.test.junit4.ComposeTestRule.openTab(label: String) {
    waitForText(label)
    val index = listOf("新单据", "对账", "快照", "商品", "设置").indexOf(label)
    onNodeWithText(label).onParent().onChildren().filter(hasClickAction())[index].performClick()
}

/** Carries the bytes one shadow Bluetooth socket writes into another's input, as the air would. */
fun carry(from: java.io.InputStream, to: java.io.OutputStream) = kotlin.concurrent.thread(isDaemon = true) {
    runCatching {
        val buffer = ByteArray(1024)
        while (true) {
            val n = from.read(buffer)
            if (n < 0) break
            to.write(buffer, 0, n)
            to.flush()
        }
    }
}
