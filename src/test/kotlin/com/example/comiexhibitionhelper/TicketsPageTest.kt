/*
 * Drives the sale screen of MainActivity, started the way a later launch starts it, from a stored
 * local group whose database is seeded first. Setup stores the group, adds two goods and two
 * discounts, then launches the activity, and teardown closes whichever scenario is current before
 * resetting the app. One test builds a cart that hits the stock limit and both discounts, saves it
 * and checks the stored ticket. The other switches the layout and checks that the choice survives
 * a relaunch.
 */
package com.example.comiexhibitionhelper

import android.content.Context
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.comiexhibitionhelper.data.model.GlobalStore
import com.example.comiexhibitionhelper.data.model.room.Discount
import com.example.comiexhibitionhelper.data.model.room.Good
import com.example.comiexhibitionhelper.service.PreferencesKeys
import com.example.comiexhibitionhelper.service.PreferencesManager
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
    /**
     * An empty rule that attaches to whichever MainActivity the scenario launches, including a
     * relaunched one.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Reassigned when a test relaunches, so reset closes the latest activity.
     */
    private lateinit var scenario: ActivityScenario<MainActivity>

    @Before
    fun storedGroup() = runBlocking {
        // Runs before the launch, so MainActivity starts with the stored settings and an open
        // database.
        storeLocalGroup(context)
        val db = GlobalStore.db.value!!
        // The badge's id is kept for the gift discount below; its stock of 2 caps how many can be
        // sold.
        val badge = db.goodDao().create(Good(groupId = 1, name = "徽章", price = 15.0, stock = 2, uuid = "g-1")).toInt()
        db.goodDao().create(Good(groupId = 1, name = "画册", price = 60.0, stock = 5, uuid = "g-2"))
        // Its reductionPrice of 10, at a conditionPrice of 100, takes the 150 cart to 140.
        db.discountDao().create(Discount(name = "满100减10", type = 2, groupId = 1, conditionPrice = 100.0, reductionPrice = 10.0))
        // Gives one badge when the cart reaches 100, which becomes the single gift line checked
        // below.
        db.discountDao().create(Discount(name = "满100送徽章", type = 1, groupId = 1, conditionPrice = 100.0, goodId = badge, goodNum = 1))
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    @After
    fun reset() {
        // Closes the activity first, so nothing on screen is using the database when resetApp
        // closes it.
        scenario.close()
        resetApp(context)
    }

    @Test
    fun aSaleWithDiscountsIsSavedAndTakesFromTheStock() {
        rule.waitForText("画册")
        // The third tap goes past the stock of 2: the expected 150.00 is 2 × 15 + 2 × 60, so only
        // two badges count.
        repeat(3) { rule.onNodeWithText("徽章").performClick() }
        rule.onNodeWithText("画册").performClick()
        rule.onNodeWithText("画册").performClick()
        rule.waitForText("150.00")
        rule.onNodeWithContentDescription("购物车").performClick()
        rule.waitForText("满减优惠: -¥10")
        rule.onNodeWithText("满赠商品 x1", substring = true).assertExists()
        scenario.onActivity { screenshot(it, "tickets-cart") }
        // Leaves the cart view before 保存 is clicked.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.onNodeWithText("保存").performClick()
        // Saving happens off the main thread, so this polls the database while the main looper
        // runs.
        idleUntil { runBlocking { GlobalStore.db.value!!.ticketDao().findAllWithGoodsAndDiscounts() }.isNotEmpty() }

        val ticket = runBlocking { GlobalStore.db.value!!.ticketDao().findAllWithGoodsAndDiscounts() }.single()
        // 150 from the goods less the 10 reduction gives 140.
        assertEquals(140.0, ticket.ticket.total, 0.0)
        assertEquals(setOf("徽章" to 2, "画册" to 2), ticket.ticketGoods.map { it.good.name to it.ticketGood.number }.toSet())
        assertEquals(listOf("徽章" to 1), ticket.discountTicketGoods.map { it.good.name to it.discountTicketGood.number })
        // The message carries the id the database gave the ticket.
        rule.waitForText("保存成功, 单号:${ticket.ticket.id}")
        rule.waitForText("0.00")
        // 3 matches the album's stock of 5 less the 2 sold.
        rule.waitForText("3")
    }

    @Test
    fun theChosenLayoutIsKeptAfterARestart() {
        rule.waitForText("画册")
        scenario.onActivity { screenshot(it, "tickets-side") }
        // The layout switch is the first button of the top bar, right of its title.
        val buttons = rule.onAllNodes(hasClickAction(), useUnmergedTree = false).fetchSemanticsNodes()
        // Keeps clickable nodes near the top and wider than 50 px, then takes the leftmost.
        val switch = buttons.indices.filter { buttons[it].boundsInRoot.let { b -> b.bottom < 200f && b.width > 50f } }.minBy { buttons[it].boundsInRoot.left }
        rule.onAllNodes(hasClickAction(), useUnmergedTree = false)[switch].performClick()
        // Waits for the stored setting, since the relaunch below depends on the saved value, not
        // the screen.
        idleUntil { runBlocking { PreferencesManager(context).getString(PreferencesKeys.SwitchLayout.value) } == "normal" }
        rule.waitForText("点击左侧商品加入单据")
        scenario.close()
        // A fresh activity reads the layout from settings, so the hint showing again proves the
        // choice was kept.
        scenario = ActivityScenario.launch(MainActivity::class.java)
        rule.waitForText("点击左侧商品加入单据")
        rule.waitForText("画册")
        scenario.onActivity { screenshot(it, "tickets-normal") }
    }
}
