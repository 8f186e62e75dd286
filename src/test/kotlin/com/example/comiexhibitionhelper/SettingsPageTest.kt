package com.example.comiexhibitionhelper

import android.content.Context
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.activity.ComponentActivity
import androidx.compose.runtime.CompositionLocalProvider
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import com.example.comiexhibitionhelper.data.model.AppUIContext
import com.example.comiexhibitionhelper.data.model.GlobalStore
import com.example.comiexhibitionhelper.data.model.SettingsVM
import com.example.comiexhibitionhelper.data.static_.Routes
import com.example.comiexhibitionhelper.service.PreferencesKeys
import com.example.comiexhibitionhelper.service.PreferencesManager
import com.example.comiexhibitionhelper.service.initOptionalSettings
import com.example.comiexhibitionhelper.ui.pages.AboutPage
import com.example.comiexhibitionhelper.ui.pages.SettingsPage
import com.example.comiexhibitionhelper.ui.theme.ComiExhibitionHelperTheme
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The Settings and About pages in the app's graph (Settings is reached from the bottom bar). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class SettingsPageTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    private val context: Context = ApplicationProvider.getApplicationContext()

    @After
    fun reset() = resetApp(context)

    private fun showSettings() = rule.setContent {
        ComiExhibitionHelperTheme {
            val controller = rememberNavController()
            val owner = LocalViewModelStoreOwner.current!!
            viewModel<SettingsVM>().setVersion("1.0")
            val appContext = AppUIContext(controller, PaddingValues())
            NavHost(controller, Routes.Settings.value) {
                composable(Routes.Settings.value) { SettingsPage(appContext) }
                composable(Routes.About.value) {
                    CompositionLocalProvider(LocalViewModelStoreOwner provides owner) { AboutPage(appContext) }
                }
            }
        }
    }

    @Test
    fun settingsEditsPersistAcrossARestart() {
        showSettings()
        rule.onAllNodesWithText("二维码前缀")[0].performTextReplacement("A1")
        rule.onAllNodesWithText("保存")[2].performClick()
        rule.onNodeWithText("保存单据时自动生成快照").performClick()
        rule.onNodeWithText("保存单据时自动生成快照").performClick()
        rule.onNodeWithText("保存单据时打印小票").performClick()
        idleUntil { GlobalStore.qrcodePrefix.value == "A1" && GlobalStore.printWhenCreatingTicket.value }
        rule.waitForIdle()
        screenshot(rule.activity, "settings")

        GlobalStore.clear()
        runBlocking { initOptionalSettings(context) }
        assertEquals("A1-", GlobalStore.getQrcodePrefix())
        assertTrue(GlobalStore.printWhenCreatingTicket.value)
        assertEquals("false", runBlocking { PreferencesManager(context).getString(PreferencesKeys.AutoGenSnapshot.value) })
    }

    @Test
    fun aboutShowsTheVersion() {
        showSettings()
        rule.onNodeWithText("关于").performScrollTo().performClick()
        rule.onNodeWithText("版本 1.0").assertIsDisplayed()
        rule.onNodeWithText("已是最新版本").assertIsDisplayed()
        screenshot(rule.activity, "about")
    }
}
