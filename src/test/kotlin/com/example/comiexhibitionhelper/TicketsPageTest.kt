package com.example.comiexhibitionhelper

import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.comiexhibitionhelper.data.model.GlobalStore
import com.example.comiexhibitionhelper.data.model.room.Good
import com.example.comiexhibitionhelper.service.DatabaseType
import com.example.comiexhibitionhelper.service.PreferencesKeys
import com.example.comiexhibitionhelper.service.PreferencesManager
import com.example.comiexhibitionhelper.service.connectLocalDatabase
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The sale screen, reached as a later start reaches it: stored settings open the group's database. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class TicketsPageTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private val context: Context = ApplicationProvider.getApplicationContext()
    private lateinit var scenario: ActivityScenario<MainActivity>

    @Before
    fun storedGroup() = runBlocking {
        val prefs = PreferencesManager(context)
        prefs.editString(PreferencesKeys.DatabaseType.value, DatabaseType.Local.value)
        prefs.editString(PreferencesKeys.LocalGroupName.value, "漫研社")
        prefs.editString(PreferencesKeys.LocalDatabaseAddress.value, "漫研社")
        connectLocalDatabase(context, "漫研社")
        GlobalStore.localDatabaseAddress.value = "漫研社"
        GlobalStore.db.value!!.goodDao().create(Good(groupId = 1, name = "徽章", price = 15.0, stock = 2, uuid = "g-1"))
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    @After
    fun reset() {
        scenario.close()
        resetApp(context)
    }

    private fun waitForText(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun sellingAGoodSavesTheTicketAndLowersItsStock() {
        waitForText("徽章")
        rule.onNodeWithText("徽章").performClick()
        rule.onNodeWithText("徽章").performClick()
        rule.onNodeWithText("徽章").performClick()
        waitForText("30.00")
        scenario.onActivity { screenshot(it, "tickets") }
        rule.onNodeWithText("保存").performClick()
        idleUntil { runBlocking { GlobalStore.db.value!!.ticketDao().findAllWithGoodsAndDiscounts() }.isNotEmpty() }

        val ticket = runBlocking { GlobalStore.db.value!!.ticketDao().findAllWithGoodsAndDiscounts() }.single()
        assertEquals(30.0, ticket.ticket.total, 0.0)
        assertEquals(listOf(2), ticket.ticketGoods.map { it.ticketGood.number })
        waitForText("保存成功, 单号:${ticket.ticket.id}")
        waitForText("0.00")
    }
}
