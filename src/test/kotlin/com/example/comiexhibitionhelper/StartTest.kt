/*
 * Covers the first run with nothing stored: the welcome form must either save a group name and
 * open a database, or refuse an empty name. createAndroidComposeRule launches MainActivity for
 * each test, and resetApp runs afterwards.
 */
package com.example.comiexhibitionhelper

import android.content.Context
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.example.comiexhibitionhelper.data.model.GlobalStore
import com.example.comiexhibitionhelper.service.DatabaseType
import com.example.comiexhibitionhelper.service.PreferencesKeys
import com.example.comiexhibitionhelper.service.PreferencesManager
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class StartTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val context: Context = ApplicationProvider.getApplicationContext()

    @After
    fun reset() = resetApp(context)

    @Test
    fun firstRunSavesTheWelcomeFormAndOpensTheDatabase() {
        rule.waitForText("还没有设置社团，请先设置一个社团名")
        screenshot(rule.activity, "welcome")
        rule.onAllNodesWithText("社团名")[0].performTextInput("漫研社")
        rule.onNodeWithText("保存").performClick()
        // Waits for GlobalStore.db to be set after the save.
        idleUntil { GlobalStore.db.value != null }

        val prefs = PreferencesManager(context)
        runBlocking {
            // The typed name is stored both as the local group name and as the local database
            // address, with DatabaseType Local.
            assertEquals(DatabaseType.Local.value, prefs.getString(PreferencesKeys.DatabaseType.value))
            assertEquals("漫研社", prefs.getString(PreferencesKeys.LocalGroupName.value))
            assertEquals("漫研社", prefs.getString(PreferencesKeys.LocalDatabaseAddress.value))
        }
        assertEquals("漫研社", GlobalStore.groupName.value)
        // The first group saved gets id 1.
        assertEquals(1, GlobalStore.groupId.value)
        // Waits for 标签多选 from the page shown after saving.
        rule.waitForText("标签多选")
    }

    @Test
    fun welcomeRefusesAnEmptyGroupName() {
        rule.waitForText("保存")
        rule.onNodeWithText("保存").performClick()
        rule.waitForIdle()
        // An empty name is refused with a toast, no database is opened, and the welcome text
        // stays.
        assertEquals("社团名不能为空", ShadowToast.getTextOfLatestToast())
        assertNull(GlobalStore.db.value)
        rule.onNodeWithText("还没有设置社团，请先设置一个社团名").assertIsDisplayed()
    }
}
