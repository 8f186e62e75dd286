/*
 * Drives MainActivity's goods page on a local group through the Compose test rule under
 * Robolectric. setUp seeds two goods and then launches the activity on the 商品 tab. Each test
 * performs UI actions and then checks the Room database through GlobalStore.db, and some also
 * check the page's GoodsModel. Pickers, the document chooser and the scanner are answered by
 * handing a result to the activity's shadow for the intent it last started for a result. Files and
 * images are served by registering streams on the shadow content resolver. The tests also take
 * screenshots of the page and of its dialogs.
 */
package com.example.comiexhibitionhelper

import android.Manifest
import android.app.Activity.RESULT_OK
import android.app.Application
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.WindowManagerGlobal
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.comiexhibitionhelper.data.model.GlobalStore
import com.example.comiexhibitionhelper.data.model.GoodsModel
import com.example.comiexhibitionhelper.data.model.room.Good
import com.example.comiexhibitionhelper.data.model.room.Ticket
import com.example.comiexhibitionhelper.data.model.room.TicketGood
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File

/** The goods page (bottom bar 商品) of a local group, as a later start reaches it. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// The default width: a wider one stalls a text field in a dialog (robolectric/robolectric#8460).
@Config(qualifiers = "h760dp-xxhdpi")
class GoodsPageTest {
    /**
     * The empty rule does not launch anything itself. ActivityScenario starts the activity, and
     * the rule only finds and drives its Compose nodes.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    private val context: Context = ApplicationProvider.getApplicationContext()
    private lateinit var scenario: ActivityScenario<MainActivity>
    /**
     * Reads GlobalStore.db on every use, so it always refers to the database that storeLocalGroup
     * left there.
     */
    private val db get() = GlobalStore.db.value!!
    /**
     * Row ids of the two seeded goods. The set test expects them in setIds, and the delete test
     * ties a ticket line to `badge`.
     */
    private var badge = 0
    private var album = 0

    @Before
    fun storedGroup() = runBlocking {
        // The group and goods are stored before launch, and the test waits for "画册", so every test
        // starts with both goods listed.
        storeLocalGroup(context)
        badge = db.goodDao().create(Good(groupId = 1, name = "徽章", price = 15.0, stock = 5, uuid = "g-1")).toInt()
        // The remark contains a comma and quotes, so the CSV export and import test also has to
        // round-trip a quoted field.
        album = db.goodDao().create(Good(groupId = 1, name = "画册", price = 60.0, stock = 3, remark = "A4, \"精装\"", uuid = "g-2")).toInt()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        rule.openTab("商品")
        rule.waitForText("画册")
    }

    @After
    fun reset() {
        // The activity is closed before resetApp clears the app's state.
        scenario.close()
        resetApp(context)
    }

    private fun goods() = runBlocking { db.goodDao().findAllGoods() }

    private fun goodsModel() = run {
        lateinit var model: GoodsModel
        // ViewModelProvider on the activity returns the same activity-scoped GoodsModel that the
        // page is using.
        scenario.onActivity { model = ViewModelProvider(it)[GoodsModel::class.java] }
        model
    }

    /**
     * Several nodes can show the label text. The set-text filter keeps only the editable field.
     */
    private fun field(label: String) = rule.onNode(hasText(label) and hasSetTextAction())

    /** The edit (0) or delete (1) button of the row showing [name]. */
    private fun rowButton(name: String, index: Int) =
        rule.onAllNodes(hasClickAction() and hasAnyAncestor(hasText(name)))[index]

    private fun shotDialog(name: String) =
        WindowManagerGlobal.getInstance().let { screenshot(it.getRootView(it.viewRootNames.last()), name) }

    /** Hands [uri] back to the activity the page started for a result (a picker or the scanner). */
    private fun answer(result: Intent): Intent {
        lateinit var started: Intent
        scenario.onActivity {
            val shadow = shadowOf(it)
            // Takes the intent the page started for a result and answers it with RESULT_OK. It
            // returns the intent so the caller can check its action.
            started = shadow.peekNextStartedActivityForResult().intent
            shadow.receiveResult(started, RESULT_OK, result)
        }
        return started
    }

    @Test
    fun aGoodIsAddedWithAPictureAndEdited() {
        rule.onNodeWithContentDescription("添加商品").performClick()
        // Saving the empty form has to show the name and price validation messages instead of
        // storing anything.
        rule.onNodeWithText("保存").performClick()
        rule.waitForText("请输入商品名称")
        rule.onNodeWithText("请输入有效的价格").assertExists()
        field("商品名称").performTextInput("明信片")
        field("价格").performTextInput("8")
        field("库存").performTextInput("30")
        val picture = Uri.parse("content://media/external/images/media/3")
        // Encodes a 64×64 solid-colour PNG to serve as the picked image.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).apply { eraseColor(android.graphics.Color.rgb(230, 120, 60)) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(context.contentResolver).registerInputStream(picture, ByteArrayInputStream(png.toByteArray()))
        rule.onNodeWithText("选择图片").performClick()
        assertEquals(Intent.ACTION_GET_CONTENT, answer(Intent().setData(picture)).action)
        rule.waitForIdle()
        shotDialog("goods-form")
        rule.onNodeWithText("保存").performClick()
        idleUntil { goods().any { it.name == "明信片" } }
        val card = goods().single { it.name == "明信片" }
        assertEquals(8.0 to 30, card.price to card.stock)
        // The stored img path must hold exactly the PNG bytes that were served for the picked URI.
        assertTrue(File(card.img!!).readBytes().contentEquals(png.toByteArray()))

        rule.waitForText("明信片")
        // Button 0 of the row is edit. Only the price is replaced, and the test then checks that
        // the stored price became 9.5.
        rowButton("明信片", 0).performClick()
        field("价格").performTextReplacement("9.5")
        rule.onNodeWithText("保存").performClick()
        rule.waitForText("商品已更新")
        assertEquals(9.5, goods().single { it.name == "明信片" }.price, 0.0)
        scenario.onActivity { screenshot(it, "goods-list") }
    }

    @Test
    fun aGoodIsDeletedAfterTheConfirmUnlessTicketsHoldIt() {
        runBlocking {
            val ticket = db.ticketDao().createTicket(Ticket(groupId = 1, total = 15.0, createTime = "2024-05-01T10:00:00Z")).toInt()
            db.ticketDao().connectTicketGoods(TicketGood(ticketId = ticket, number = 1, goodId = badge))
        }
        // Pulling the list down reloads it with the sale.
        rule.onNode(hasScrollAction()).performTouchInput { swipeDown() }
        // The delete check depends on GoodsModel seeing the ticket line, so the test waits for
        // that before going on.
        idleUntil { goodsModel().goodList.value.any { !it.ticketGoods.isNullOrEmpty() } }
        rowButton("徽章", 1).performClick()
        rule.waitForText("删除商品")
        // 徽章 is held by a ticket, so its delete dialog keeps the confirm button disabled. 画册 has
        // no sale and is deleted.
        rule.onNodeWithText("确认").assertIsNotEnabled()
        rule.onNodeWithText("取消").performClick()
        rowButton("画册", 1).performClick()
        rule.onNodeWithText("确认").performClick()
        rule.waitForText("商品已删除")
        assertEquals(listOf("徽章"), goods().map { it.name })
    }

    @Test
    fun twoCheckedGoodsMakeASetWhoseStockFollowsItsParts() {
        // A long press enters selection mode, and the two toggles then select both goods.
        rule.onNode(hasText("徽章") and hasClickAction()).performTouchInput { longClick() }
        rule.onAllNodes(isToggleable())[0].performClick()
        rule.onAllNodes(isToggleable())[1].performClick()
        rule.onNodeWithContentDescription("组合套装").performClick()
        field("商品名称").performTextInput("套装")
        field("价格").performTextInput("70")
        rule.onNodeWithText("保存").performClick()
        idleUntil { goods().any { it.name == "套装" } }
        // setIds lists the part ids comma-separated, badge first.
        assertEquals("$badge,$album", goods().single { it.name == "套装" }.setIds)

        rule.openTab("新单据")
        rule.waitForText("套装")
        val row = { name: String -> rule.onNode(hasText(name) and hasClickAction()) }
        // The set's stock follows its parts: min(5, 3) = 3.
        row("套装").assert(hasText("3"))
        // Adding one set to the new ticket takes one of each part: 徽章 goes 5→4, 画册 3→2, and the
        // set shows min(4, 2) = 2.
        row("套装").performClick()
        rule.waitForText("4")
        row("徽章").assert(hasText("4"))
        row("画册").assert(hasText("2"))
        row("套装").assert(hasText("2"))
    }

    @Test
    fun aScannedInboundCodeRaisesTheStockAndAGoodsQrTakesGoodsIn() {
        // The scanner is only reached with the camera permission granted.
        shadowOf(context as Application).grantPermissions(Manifest.permission.CAMERA)
        val scan = { code: String ->
            rule.onNodeWithContentDescription("扫码").performClick()
            rule.onNodeWithText("扫描二维码").performClick()
            answer(Intent().putExtra("scan_result", code))
        }
        // Scanning the uuid of 画册 counts one unit in, so its stock goes from 3 to 4.
        scan("g-2")
        idleUntil { goods().single { it.name == "画册" }.stock == 4 }
        rule.waitForText("4")
        // A JSON array of goods is taken in as goods. The unknown uuid "g-9" is added with its
        // price and stock.
        scan("""[{"id":9,"name":"挂件","price":25.0,"stock":6,"uuid":"g-9"}]""")
        rule.waitForText("同步商品成功")
        assertEquals(listOf(25.0, 6), goods().single { it.uuid == "g-9" }.let { listOf(it.price, it.stock) })
    }

    @Test
    fun goodsExportedToCsvComeBackOnImport() {
        val saved = goods()
        val file = Uri.parse("content://com.android.externalstorage.documents/document/goods.csv")
        val csv = ByteArrayOutputStream()
        // Export writes into this in-memory stream, and its bytes are later served back as the
        // import file.
        shadowOf(context.contentResolver).registerOutputStream(file, csv)
        rule.onNodeWithContentDescription("导出").performClick()
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, answer(Intent().setData(file)).action)
        rule.waitForText("导出成功")

        runBlocking {
            // After the export, one good's stock is zeroed and another good is deleted. A correct
            // import has to restore both.
            db.goodDao().update(saved.first().copy(stock = 0))
            db.goodDao().delete(saved.last())
        }
        shadowOf(context.contentResolver).registerInputStream(file, ByteArrayInputStream(csv.toByteArray()))
        // In this test the 更多操作 menu holding 导入 is reached from selection mode.
        rule.onNode(hasText("徽章") and hasClickAction()).performTouchInput { longClick() }
        rule.onAllNodes(isToggleable())[0].performClick()
        rule.onNodeWithContentDescription("更多操作").performClick()
        rule.onNodeWithText("导入").performClick()
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, answer(Intent().setData(file)).action)
        rule.waitForText("导入成功")
        // Goods are compared as a set of their fields without ids, because re-imported rows can
        // get new ids or come back in another order.
        val fields = { goods: List<Good> -> goods.map { listOf(it.name, it.price, it.stock, it.remark, it.uuid) }.toSet() }
        assertEquals(fields(saved), fields(goods()))
    }

    @Test
    fun giftAndReductionDiscountsAreAddedEditedAndDeleted() {
        val discounts = { runBlocking { db.discountDao().findAllByGroupId(1) } }
        rule.onNodeWithText("折扣").performClick()
        rule.onNodeWithContentDescription("创建活动").performClick()
        // Saving the empty discount form has to show the name validation message.
        rule.onNodeWithText("保存").performClick()
        rule.waitForText("请输入优惠名称")
        field("优惠名称").performTextInput("满50送徽章")
        field("满足金额").performTextInput("50")
        rule.onNodeWithText("选择赠送商品").performClick()
        rule.onNodeWithText("徽章 - ¥15.0").performClick()
        rule.waitForIdle()
        shotDialog("discount-form")
        rule.onNodeWithText("保存").performClick()
        rule.waitForText("优惠已添加")
        // The gift discount is stored as type 1 with goodId `badge` and goodNum 1.
        assertEquals(listOf(Triple(1, badge, 1)), discounts().map { Triple(it.type, it.goodId, it.goodNum) })

        rule.onNodeWithContentDescription("创建活动").performClick()
        rule.onNodeWithText("满减").performClick()
        field("优惠名称").performTextInput("满100减10")
        field("满足金额").performTextInput("100")
        field("减免金额").performTextInput("10")
        rule.onNodeWithText("保存").performClick()
        // The new row, not the closing form's field, carries the name with its buttons.
        rule.waitUntil(10_000) {
            rule.onAllNodes(hasClickAction() and hasAnyAncestor(hasText("满100减10"))).fetchSemanticsNodes().isNotEmpty()
        }
        // Button 0 of the row opens the edit form. Only the reduction is changed, from 10 to 15.
        rowButton("满100减10", 0).performClick()
        field("减免金额").performTextReplacement("15")
        rule.onNodeWithText("保存").performClick()
        rule.waitForText("优惠已更新")
        assertEquals(15.0, discounts().single { it.type == 2 }.reductionPrice)

        // Button 1 of the gift row deletes it after 确定, which leaves only the reduction.
        rowButton("满50送徽章", 1).performClick()
        rule.onNodeWithText("确定").performClick()
        rule.waitForText("优惠已删除")
        assertEquals(listOf("满100减10"), discounts().map { it.name })
    }
}
