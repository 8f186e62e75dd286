/*
 * Drives the Settings tab of a launched MainActivity over a group stored before launch, and closes
 * the activity and resets the app after each test. The first test edits the QR prefix and the
 * print-on-save toggle. It then closes the activity, calls GlobalStore.clear() and relaunches, so
 * the values it asserts afterwards must be read back on start. The second test opens the About
 * page from the Settings list.
 */
package com.example.comiexhibitionhelper

import android.content.Context
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.comiexhibitionhelper.data.model.GlobalStore
import com.example.comiexhibitionhelper.service.PreferencesKeys
import com.example.comiexhibitionhelper.service.PreferencesManager
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The Settings and About pages, reached from the sale screen's bottom bar. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class SettingsPageTest {
    /**
     * The rule is empty because ActivityScenario launches the activity in start(), and the first
     * test relaunches it mid-test, so the rule owns no activity.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    private val context: Context = ApplicationProvider.getApplicationContext()
    private lateinit var scenario: ActivityScenario<MainActivity>

    @Before
    fun start() {
        // Runs before the launch, so whatever storeLocalGroup stores is already there when
        // MainActivity starts.
        storeLocalGroup(context)
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    @After
    fun reset() {
        // The first test reassigns scenario, so this closes whichever activity is running last,
        // before resetApp clears the app's state.
        scenario.close()
        resetApp(context)
    }

    private fun openSettings() {
        rule.openTab("设置")
        // The 二维码前缀 label is the sign that the settings page has composed.
        rule.waitForText("二维码前缀")
    }

    @Test
    fun settingsEditsPersistAcrossARestart() {
        openSettings()
        // Index 0 takes the first node carrying that text. performTextReplacement replaces the
        // field's whole content.
        rule.onAllNodesWithText("二维码前缀")[0].performTextReplacement("A1")
        // The third 保存 node, index 2, is taken as the prefix's save button, so this depends on the
        // order of the 保存 nodes on the page.
        rule.onAllNodesWithText("保存")[2].performClick()
        rule.onNodeWithText("保存单据时打印小票").performClick()
        // Waits until both edits reach GlobalStore before the screenshot and the restart.
        idleUntil { GlobalStore.qrcodePrefix.value == "A1" && GlobalStore.printWhenCreatingTicket.value }
        rule.waitForIdle()
        scenario.onActivity { screenshot(it, "settings") }

        scenario.close()
        // Runs between close and relaunch, so the asserted values must come from what was
        // persisted.
        GlobalStore.clear()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        openSettings()
        rule.onNodeWithText("A1").assertIsDisplayed()
        // The field shows A1, but getQrcodePrefix() returns A1- with a trailing hyphen added.
        assertEquals("A1-", GlobalStore.getQrcodePrefix())
        assertTrue(GlobalStore.printWhenCreatingTicket.value)
        // The toggle is stored as the string "true" under the PrintWhenCreatingTicket key, read
        // here inside runBlocking.
        assertEquals("true", runBlocking { PreferencesManager(context).getString(PreferencesKeys.PrintWhenCreatingTicket.value) })
    }

    @Test
    fun aboutShowsTheVersion() {
        openSettings()
        rule.onNodeWithText("关于").performScrollTo().performClick()
        // Polls for up to 5000 ms until a node with the version text exists.
        rule.waitUntil(5_000) { rule.onAllNodesWithText("版本 1.0").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("已是最新版本").assertIsDisplayed()
        scenario.onActivity { screenshot(it, "about") }
    }
}
