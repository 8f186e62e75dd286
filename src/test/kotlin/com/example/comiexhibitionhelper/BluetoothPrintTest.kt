/*
 * Runs Robolectric UI and print tests against a paired shadow Bluetooth device that acts as the
 * printer. Before each test pairPrinter grants the Bluetooth permissions, enables the shadow
 * adapter and bonds one named device; reset calls resetApp afterwards. show hosts the settings,
 * Bluetooth and printer pages in a NavHost under the app theme, and restarts rebuilds that host to
 * stand in for an app restart. printed drains the bytes written to the device's socket until the
 * closing bytes arrive, and line builds one aligned text line's bytes for comparison with them.
 */
package com.example.comiexhibitionhelper

import android.Manifest.permission
import android.app.Application
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import com.dantsu.escposprinter.BluetoothConnection
import com.example.comiexhibitionhelper.data.model.AppUIContext
import com.example.comiexhibitionhelper.data.model.BlueToothVM
import com.example.comiexhibitionhelper.data.model.GlobalStore
import com.example.comiexhibitionhelper.data.model.Good
import com.example.comiexhibitionhelper.data.model.Ticket
import com.example.comiexhibitionhelper.data.model.TicketGood
import com.example.comiexhibitionhelper.data.static_.Routes
import com.example.comiexhibitionhelper.service.PreferencesKeys
import com.example.comiexhibitionhelper.service.PreferencesManager
import com.example.comiexhibitionhelper.service.getGoodQrTemplate
import com.example.comiexhibitionhelper.service.getTicketTemplate
import com.example.comiexhibitionhelper.service.initOptionalSettings
import com.example.comiexhibitionhelper.ui.pages.SettingsPage
import com.example.comiexhibitionhelper.ui.pages.bluetooth.BlueToothPage
import com.example.comiexhibitionhelper.ui.pages.bluetooth.BlueToothPrinterPage
import com.example.comiexhibitionhelper.ui.pages.goods.printGoodQr
import com.example.comiexhibitionhelper.ui.theme.ComiExhibitionHelperTheme
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.ByteArrayOutputStream
import java.nio.charset.Charset

/** The Bluetooth page, the printer page and printing, with a shadow paired device as the printer. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class BluetoothPrintTest {
    /**
     * The rule's activity hosts setContent and is also what screenshot captures.
     */
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    private val context: Application = ApplicationProvider.getApplicationContext()
    /**
     * The address names the device, is the text looked for on screen and is the value expected in
     * stored preferences.
     */
    private val address = "00:11:22:33:44:55"
    private lateinit var device: BluetoothDevice
    /**
     * Chinese text in expected bytes is encoded with GBK, so comparisons only hold if the printer
     * output uses the same encoding.
     */
    private val gbk = Charset.forName("GBK")
    /**
     * Kept outside the composition so a test can bump it; show keys the whole NavHost on it.
     */
    private val restarts = mutableIntStateOf(0)

    @Before
    fun pairPrinter() {
        // Permissions are granted before the adapter is touched, in this test and in the app code
        // it drives.
        shadowOf(context).grantPermissions(permission.BLUETOOTH_CONNECT, permission.BLUETOOTH_SCAN)
        val adapter = context.getSystemService(BluetoothManager::class.java)!!.adapter
        shadowOf(adapter).setEnabled(true)
        device = adapter.getRemoteDevice(address)
        // This name is the label the printer page lists and the printer test clicks.
        shadowOf(device).setName("小票机")
        // The bonded set holds only this device, so any paired device the app finds is this one.
        shadowOf(adapter).setBondedDevices(setOf(device))
    }

    @After
    fun reset() = resetApp(context)

    /**
     * The compose rule allows one setContent per test, so each test calls show at most once.
     */
    private fun show(start: Routes) = rule.setContent {
        ComiExhibitionHelperTheme {
            // Changing restarts discards everything remembered under this key, the nav controller
            // included, so the pages start again as after a restart.
            key(restarts.intValue) {
                val controller = rememberNavController()
                val appContext = AppUIContext(controller, PaddingValues())
                NavHost(controller, start.value) {
                    composable(Routes.Settings.value) { SettingsPage(appContext) }
                    composable(Routes.BlueTooth.value) { BlueToothPage(appContext) }
                    composable(Routes.BlueToothPrinter.value) { BlueToothPrinterPage(appContext) }
                }
            }
        }
    }

    /** What reached the printer's socket, up to the final paper feed. */
    private fun printed(): ByteArray {
        // The shadow socket for the serial port UUID exposes outputStreamSink, from which the
        // bytes the app wrote are read.
        val sink = shadowOf(device.createRfcommSocketToServiceRecord(BluetoothConnection.SPP_UUID)).outputStreamSink
        val out = ByteArrayOutputStream()
        // Each check reads whatever bytes are available and succeeds once the last three read are
        // 1B 64 03; anything written after them is left unread.
        idleUntil {
            while (sink.available() > 0) out.write(sink.read())
            out.toByteArray().takeLast(3) == listOf<Byte>(0x1B, 0x64, 3)
        }
        return out.toByteArray()
    }

    /**
     * The align value goes in the third byte of the prefix, the text follows in GBK, and one 0x0A
     * byte ends the line.
     */
    private fun line(align: Int, text: String) =
        byteArrayOf(0x1B, 0x61, align.toByte()) + text.toByteArray(gbk) + 0x0A

    @Test
    fun chosenSyncDevicesAreKeptAfterARestart() {
        show(Routes.BlueTooth)
        // The first toggle must be switched on before the device address appears, and the second
        // toggle then selects that device.
        rule.onAllNodes(isToggleable())[0].performClick()
        rule.onNodeWithText(address).assertIsDisplayed()
        rule.onAllNodes(isToggleable())[1].performClick()
        val prefs = PreferencesManager(context)
        // Waits until exactly one address is stored; the enable flag is kept as the string "true",
        // not a boolean.
        idleUntil { runBlocking { prefs.getSelectedBluetoothDevices() } == listOf(address) }
        assertEquals("true", runBlocking { prefs.getString(PreferencesKeys.EnableBlueTooth.value) })

        // Clearing the in-memory flag means only initOptionalSettings, reading preferences, can
        // turn it back on, as on a fresh start.
        GlobalStore.enableBlueTooth.value = false
        runBlocking { initOptionalSettings(context) }
        restarts.intValue++
        rule.waitForIdle()
        // The stored selection is read back asynchronously after the page composes.
        idleUntil {
            // getOrNull(1) tolerates the page not yet having a second toggle, so the wait keeps
            // polling instead of failing.
            rule.onAllNodes(isToggleable()).fetchSemanticsNodes().getOrNull(1)
                ?.config?.getOrElseNullable(androidx.compose.ui.semantics.SemanticsProperties.ToggleableState) { null } ==
                androidx.compose.ui.state.ToggleableState.On
        }
        // The header counts the selected devices, one after the restart.
        rule.onNodeWithText("当前选中设备 (1)").assertIsDisplayed()
        screenshot(rule.activity, "bluetooth")
    }

    @Test
    fun printerPageTestPrintsAnEmptyReceiptOnTheChosenPrinter() {
        show(Routes.Settings)
        rule.onNodeWithText("蓝牙打印机").performClick()
        rule.onNodeWithText("小票机").performClick()
        // The test print runs only after the chosen address is stored, so it goes to the paired
        // device.
        idleUntil { runBlocking { PreferencesManager(context).getString(PreferencesKeys.BlueToothPrinter.value) } == address }
        rule.waitForIdle()
        screenshot(rule.activity, "printer")
        rule.onNodeWithText("测试打印").performClick()

        val separator = line(1, "-".repeat(32))
        val expected = byteArrayOf(0x1B, 0x40) + line(1, "销售小票") + separator + separator +
            line(0, "合计" + " ".repeat(25) + "￥0") + byteArrayOf(0x1B, 0x64, 3)
        assertArrayEquals(expected, printed())
    }

    @Test
    fun goodQrLabelPrintsItsCode() {
        val vm = BlueToothVM(context)
        runBlocking { vm.selectPrinter(address) }
        val good = Good(1, groupId = 1, name = "徽章", price = 12.5, uuid = "g-42")
        // The view model is used directly, without any page, after selectPrinter has stored the
        // address.
        runBlocking { printGoodQr(vm, getGoodQrTemplate(good), AppUIContext(NavHostController(context), PaddingValues())) }

        // The expected block ends with the good's uuid, so it matches only if that uuid is what
        // gets encoded.
        val qrStore = byteArrayOf(0x1D, 0x28, 0x6B, 7, 0, 49, 80, 48) + "g-42".toByteArray()
        val bytes = printed()
        assertTrue(bytes.toList().windowed(qrStore.size).contains(qrStore.toList()))
        // A window of 4 bytes is used because 徽章 is two characters of two bytes each in GBK.
        assertTrue(bytes.toList().windowed(4).contains("徽章".toByteArray(gbk).toList()))
    }

    @Test
    fun withNoPrinterChosenAPairedNonPrinterIsNotUsed() {
        var failed = false
        // No printer has been selected, so connectPrinter returns null and calls its failure
        // callback even though a paired device exists.
        assertNull(runBlocking { BlueToothVM(context).connectPrinter { failed = true } })
        assertTrue(failed)
    }

    @Test
    fun ticketTemplateListsItsLinesAndTotal() {
        val badge = Good(1, groupId = 1, name = "徽章", price = 12.5)
        val stand = Good(2, groupId = 1, name = "立牌", price = 5.0)
        val goods = listOf(TicketGood(number = 2, good = badge, goodId = 1), TicketGood(number = 1, good = stand, goodId = 2))
        // 2 × 12.5 = 25 plus 1 × 5 = 30, less the 2 reduction, gives the 28 passed as total.
        val ticket = Ticket(7, groupId = 1, total = 28.0, ticketGoods = goods, createTime = "2024-05-01T10:00:00Z", reductionPrice = 2.0)
        val lines = getTicketTemplate(ticket, goods).lines()
        assertTrue("[L]单号[R]#7" in lines)
        // Line amounts print without decimals, 25.0 as "￥25", and the total line carries the
        // ticket's total of 28.
        assertTrue(lines.containsAll(listOf("[L]徽章 x2[R]￥25", "[L]立牌 x1[R]￥5", "[L]合计[R]￥28")))
        // Without a ticket the template has no order number line.
        assertFalse(getTicketTemplate(null, emptyList()).contains("单号"))
    }
}
