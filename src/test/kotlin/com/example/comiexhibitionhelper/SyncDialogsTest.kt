/*
 * Checks that cancelling a Bluetooth sync from the goods page's sync menu leaves the dialog in its
 * cancelled state. setContent places SyncDropdownMenu in a bare ComponentActivity, and a string
 * state holding a menu item's label picks which dialog is shown. The test sets GlobalStore's group
 * and database before composing and clears them through resetApp afterwards. The shadow socket's
 * connect is made to block, so the sync stays in progress until the test cancels it, and the
 * dialog's window is then saved as a PNG.
 */
package com.example.comiexhibitionhelper

import android.app.Application
import android.bluetooth.BluetoothManager
import androidx.activity.ComponentActivity
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.example.comiexhibitionhelper.data.model.BluetoothSyncVM
import com.example.comiexhibitionhelper.data.model.GlobalStore
import com.example.comiexhibitionhelper.data.model.Good
import com.example.comiexhibitionhelper.data.model.WiFiSyncVM
import com.example.comiexhibitionhelper.service.AppDatabase
import com.example.comiexhibitionhelper.service.SyncStatus
import com.example.comiexhibitionhelper.service.bluetoothPermissions
import com.example.comiexhibitionhelper.service.gatt.SYNC_SERVICE_UUID
import com.example.comiexhibitionhelper.ui.components.BluetoothSyncDialog
import com.example.comiexhibitionhelper.ui.components.SyncDropdownMenu
import com.example.comiexhibitionhelper.ui.components.WiFiSyncDialog
import com.example.comiexhibitionhelper.ui.theme.ComiExhibitionHelperTheme
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/**
 * The goods page's sync menu and its Bluetooth dialog (GoodsSyncTest sends over Wi-Fi from the
 * page itself). The screen is 320dp wide: a text field in a dialog on a wider one never idles under Robolectric (its issue
 * 8460).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w320dp-h800dp-xxhdpi")
class SyncDialogsTest {
    /**
     * The rule launches an empty ComponentActivity that setContent fills, so no app screen runs
     * around the menu.
     */
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    private val context: Application = ApplicationProvider.getApplicationContext()
    /**
     * Becomes GlobalStore's database in start; resetApp closes it through GlobalStore.db.
     */
    private val here = Room.databaseBuilder(context, AppDatabase::class.java, "here").build()
    /**
     * The app-level Good model, with id 1, handed to each dialog as its list of goods.
     */
    private val good = Good(1, groupId = 1, name = "徽章", price = 15.0, stock = 20, uuid = "g-1")

    @Before
    fun start() {
        // The group and database must be set before any composable reads GlobalStore.
        GlobalStore.groupId.value = 1
        GlobalStore.db.value = here
    }

    @After
    fun close() {
        resetApp(context)
    }

    /** Opens [item] of the sync menu; its dialog offers [good] as GoodsPage offers its goods. */
    private fun openFromMenu(item: String, wifi: WiFiSyncVM = WiFiSyncVM(), bluetooth: BluetoothSyncVM = BluetoothSyncVM()) {
        // An empty dialog value means no dialog; each dialog's dismiss callback sets it back to
        // empty, closing it.
        rule.setContent {
            ComiExhibitionHelperTheme {
                val dialog = remember { mutableStateOf("") }
                // The first callback selects the Wi-Fi dialog, the second the Bluetooth one; the
                // third does nothing here.
                SyncDropdownMenu({ dialog.value = "WiFi同步" }, { dialog.value = "蓝牙同步" }, {})
                when (dialog.value) {
                    "WiFi同步" -> WiFiSyncDialog(wifi, viewModel(), viewModel(), viewModel(), listOf(good)) { dialog.value = "" }
                    "蓝牙同步" -> BluetoothSyncDialog(bluetooth, viewModel(), viewModel(), viewModel(), listOf(good)) { dialog.value = "" }
                }
            }
        }
        // The menu opens from its icon, found by content description, and only then do its items
        // exist to be clicked.
        rule.onNodeWithContentDescription("同步").performClick()
        rule.onNodeWithText(item).performClick()
    }

    @Test
    fun cancelDuringABluetoothSyncShowsTheCancelledState() {
        // Grants every permission bluetoothPermissions lists, so the dialog can reach bonded
        // devices.
        shadowOf(context).grantPermissions(*bluetoothPermissions().toTypedArray())
        val adapter = context.getSystemService(BluetoothManager::class.java)!!.adapter
        val device = adapter.getRemoteDevice("00:11:22:33:44:55")
        shadowOf(device).setName("peer")
        shadowOf(adapter).setBondedDevices(setOf(device))
        // Blocks connect on the socket for this device and SYNC_SERVICE_UUID, so the sync started
        // below stays waiting on the connection.
        shadowOf(device.createRfcommSocketToServiceRecord(SYNC_SERVICE_UUID)).blockConnect()
        val vm = BluetoothSyncVM()
        openFromMenu("蓝牙同步", bluetooth = vm)

        // Selects the bonded device by the name set above, then starts the sync to it.
        rule.onNodeWithText("peer").performClick()
        rule.onNodeWithText("同步到设备").performClick()
        // 取消 is clicked only once the view model reports the sync as cancellable.
        idleUntil { vm.isSyncCancellable.value }
        rule.onNodeWithText("取消").performClick()
        // Polls the view model rather than the UI, so the text checks run on the settled state.
        idleUntil { vm.syncStatus.value == SyncStatus.Cancelled }

        rule.onNodeWithText("已取消同步").assertIsDisplayed()
        rule.onNodeWithText("状态: 已取消").assertIsDisplayed()
        // The dialog is drawn in its own window, so the capture takes its decorView rather than
        // the activity's.
        screenshot(ShadowDialog.getLatestDialog().window!!.decorView, "bluetooth-sync-dialog")
    }
}
