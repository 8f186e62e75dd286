/*
 * Builds the app's single activity and its Compose root: the activity draws edge to edge, shows
 * GreetingPreview inside the theme, and on destroy stops Bluetooth scanning, closes all
 * connections and stops advertising. GreetingPreview runs the startup settings and database checks
 * once, fills in and checks the app version, and lays out a Scaffold with a bottom bar that hides
 * on some routes. Its NavHost reads a saveable start route that begins at Welcome and can be
 * changed by pages. Every page shares one AppUIContext and the root's ViewModelStoreOwner, so view
 * models are shared across pages.
 */
package com.example.comiexhibitionhelper

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.ScaffoldDefaults
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.tooling.preview.Preview
import androidx.core.view.WindowCompat
import androidx.datastore.preferences.preferencesDataStore
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.bhm.ble.BleManager
import com.example.comiexhibitionhelper.data.model.AppUIContext
import com.example.comiexhibitionhelper.data.model.SettingsVM
import com.example.comiexhibitionhelper.data.static_.Routes
import com.example.comiexhibitionhelper.service.PreferencesManager
import com.example.comiexhibitionhelper.service.checkAndConnectLocalDatabase
import com.example.comiexhibitionhelper.service.checkRequiredSettings
import com.example.comiexhibitionhelper.service.gatt.stopAdvertise
import com.example.comiexhibitionhelper.service.initOptionalSettings
import com.example.comiexhibitionhelper.ui.components.BottomNav
import com.example.comiexhibitionhelper.ui.components.GlobalLoading
import com.example.comiexhibitionhelper.ui.components.useSnackbar
import com.example.comiexhibitionhelper.ui.pages.AboutPage
import com.example.comiexhibitionhelper.ui.pages.SettingsPage
import com.example.comiexhibitionhelper.ui.pages.WelcomePage
import com.example.comiexhibitionhelper.ui.pages.bluetooth.BlueToothPage
import com.example.comiexhibitionhelper.ui.pages.bluetooth.BlueToothPrinterPage
import com.example.comiexhibitionhelper.ui.pages.getPackageInfoCompat
import com.example.comiexhibitionhelper.ui.pages.goods.GoodsPage
import com.example.comiexhibitionhelper.ui.pages.ordermode.OrderModeMainPage
import com.example.comiexhibitionhelper.ui.pages.ordermode.OrderModePage
import com.example.comiexhibitionhelper.ui.pages.snapshot.SnapshotPage
import com.example.comiexhibitionhelper.ui.pages.snapshot.detail.SnapshotDetailPage
import com.example.comiexhibitionhelper.ui.pages.statistics.StatisticsPage
import com.example.comiexhibitionhelper.ui.pages.statistics.detail.StatisticsDetailPage
import com.example.comiexhibitionhelper.ui.pages.tickets.TicketsPage
import com.example.comiexhibitionhelper.ui.theme.ComiExhibitionHelperTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Lets content draw behind the system bars; the Scaffold's contentWindowInsets then turns
        // the bars into innerPadding, which reaches pages as outerPadding.
        WindowCompat.setDecorFitsSystemWindows(window, false)

        setContent {
            ComiExhibitionHelperTheme {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background
                ) {
                    // The root gets the Application lazily and an exit action that finishes the
                    // activity and removes its task, so pages can close the app rather than just
                    // pop back.
                    GreetingPreview(
                        applicationProvider = { application },
                        onBack = { finishAndRemoveTask() }
                    )
                }
            }
        }
    }

    /**
     * Silences the lint warning about permission-guarded Bluetooth calls made in the body below.
     */
    @SuppressLint("MissingPermission")
    override fun onDestroy() {
        super.onDestroy()
        // Scanning is stopped and every connection closed on the BleManager instance, then
        // advertising is stopped with this activity as context, so no Bluetooth work outlives the
        // activity.
        BleManager.get().apply {
            stopScan()
            closeAll()
        }
        stopAdvertise(this@MainActivity)
    }
}

/**
 * The preferencesDataStore delegate gives one DataStore per process for the file named "settings",
 * however many Contexts read the property.
 */
val Context.dataStore by preferencesDataStore(name = "settings")

/**
 * Default arguments let the preview render without an activity: a bare Application and an onBack
 * that does nothing.
 */
@Preview(showBackground = true, showSystemUi = true, locale = "zh-rCN", device = "spec:parent=pixel_5,orientation=portrait")
@Composable
fun GreetingPreview(
    applicationProvider: () -> Application = { Application() },
    onBack: () -> Unit = {},
) {
    val context = LocalContext.current
    val navController = rememberNavController()
    // Kept across configuration changes and saved state; starts at Welcome and is switched to
    // Tickets by WelcomePage, and TicketsPage gets the same holder so it can change it too.
    val startDestination = rememberSaveable { mutableStateOf(Routes.Welcome.value) }
    // Scoped to the current LocalViewModelStoreOwner at the root, which is the activity when run
    // from MainActivity.
    val settingsVM: SettingsVM = viewModel()
    val version by settingsVM.version.collectAsState()
    // Captured here because inside each NavHost destination LocalViewModelStoreOwner becomes the
    // back stack entry; providing this owner again makes pages' viewModel() calls return the same
    // instances as the root instead of per-destination copies.
    val owner = LocalViewModelStoreOwner.current
    if (owner == null) { throw IllegalStateException("No ViewModelStoreOwner was provided via LocalViewModelStoreOwner") }

    // Destructures into the host composable for the Scaffold and the function pages call to show a
    // message.
    val (snackbarHost, showSnackbar) = useSnackbar()

    // Keyed on Unit, so these steps run once when this composable enters composition, one after
    // another in a single coroutine.
    LaunchedEffect(Unit) {
        // 1 检查并初始化必填项
        val preferencesManager = PreferencesManager(context)
        checkRequiredSettings(preferencesManager)

        // 2 检查并初始化可填项
        initOptionalSettings(context)

        // 3 连接本地数据库
        checkAndConnectLocalDatabase(context)
    }

    // Keyed on version, so it reruns when the value changes. Example: version starts as "" → it is
    // set from the package's versionName, e.g. "1.2" → once the flow emits "1.2" the effect
    // restarts, skips the set and calls checkVersion again.
    LaunchedEffect(version) {
        // 初始化应用版本号
        if (version.isEmpty()) {
            settingsVM.setVersion(
                context.packageManager
                    .getPackageInfoCompat(context.packageName).versionName.toString()
            )
        }
        settingsVM.checkVersion()
    }

    // Placed outside the Scaffold, so the loading layer is not laid out by the Scaffold's slots.
    GlobalLoading()
    ComiExhibitionHelperTheme()  {

        // Reading the back stack entry as state makes this bar recompose on each navigation.
        // Before the graph has a destination the route is null, which is not in ignoreRoutes, so
        // the bar is visible then.
        val bottomBar: @Composable () -> Unit = {
            val currentDestination = navController
                .currentBackStackEntryAsState().value?.destination
            val ignoreRoutes = listOf(
                Routes.Welcome.value,
                Routes.BlueTooth.value,
                Routes.About.value,
                Routes.SnapshotDetail.value,
                Routes.StatisticsDetail.value,
                Routes.BlueToothPrinter.value,
                Routes.OrderMode.value,
                Routes.OrderModeMain.value,
            )
            // 决定是否显示底部导航栏
            val shouldShowBottomBar = currentDestination?.route !in ignoreRoutes

            AnimatedVisibility(
                visible = shouldShowBottomBar,
                enter = fadeIn(),
                exit = fadeOut()
            ) {
                BottomNav(navController)
            }
        }

        // innerPadding covers the bottom bar and window insets; pages get it through AppUIContext
        // and must apply it themselves.
        Scaffold(
            bottomBar = bottomBar,
            contentWindowInsets = ScaffoldDefaults.contentWindowInsets,
            snackbarHost = { snackbarHost() }
        ) { innerPadding ->
            // 创建 appContext
            val appContext = AppUIContext(
                controller = navController,
                outerPadding = innerPadding,
                useMessage = showSnackbar,
            )

            // Reading the value here makes this scope recompose when WelcomePage changes the start
            // route, so NavHost receives Tickets as its new start. The builder below is remembered
            // on the holder itself, not its value, so the route change alone does not rebuild the
            // lambda.
            val startDest = startDestination.value
            // 创建导航图构建器
            val appNavGraph: NavGraphBuilder.() -> Unit = remember(appContext, startDestination, owner, onBack) {
                {
                    composable(Routes.Welcome.value) {
                        // Welcome does not navigate here; it only replaces the start destination,
                        // and NavHost then starts from Tickets.
                        WelcomePage(appContext) { startDestination.value = Routes.Tickets.value }
                    }
                    // 为所有可能使用 viewModel() 的页面提供 Owner
                    composable(Routes.Tickets.value) {
                        CompositionLocalProvider(LocalViewModelStoreOwner provides owner) {
                            // Only Tickets gets the start destination holder and the exit action.
                            TicketsPage(appContext, startDestination, onBack)
                        }
                    }
                    composable(Routes.Statistics.value) {
                        CompositionLocalProvider(LocalViewModelStoreOwner provides owner) {
                            StatisticsPage(appContext)
                        }
                    }
                    // Detail pages are in ignoreRoutes, so they show without the bottom bar.
                    composable(Routes.StatisticsDetail.value) {
                        CompositionLocalProvider(LocalViewModelStoreOwner provides owner) {
                            StatisticsDetailPage(appContext)
                        }
                    }
                    composable(Routes.Snapshot.value) {
                        CompositionLocalProvider(LocalViewModelStoreOwner provides owner) {
                            SnapshotPage(appContext)
                        }
                    }
                    composable(Routes.SnapshotDetail.value) {
                        CompositionLocalProvider(LocalViewModelStoreOwner provides owner) {
                            SnapshotDetailPage(appContext)
                        }
                    }
                    composable(Routes.Goods.value) {
                        CompositionLocalProvider(LocalViewModelStoreOwner provides owner) {
                            GoodsPage(appContext)
                        }
                    }
                    composable(Routes.Settings.value) {
                        CompositionLocalProvider(LocalViewModelStoreOwner provides owner) {
                            SettingsPage(appContext)
                        }
                    }
                    composable(Routes.About.value) {
                        CompositionLocalProvider(LocalViewModelStoreOwner provides owner) {
                            AboutPage(appContext)
                        }
                    }
                    composable(Routes.BlueTooth.value) {
                        CompositionLocalProvider(LocalViewModelStoreOwner provides owner) {
                            // The Bluetooth pages are also in ignoreRoutes and show without the
                            // bottom bar.
                            BlueToothPage(appContext)
                        }
                    }
                    composable(Routes.BlueToothPrinter.value) {
                        CompositionLocalProvider(LocalViewModelStoreOwner provides owner) {
                            BlueToothPrinterPage(appContext)
                        }
                    }
                    composable(Routes.OrderMode.value) {
                        CompositionLocalProvider(LocalViewModelStoreOwner provides owner) {
                            OrderModePage(appContext)
                        }
                    }
                    // Both order mode routes are in ignoreRoutes, so this flow also runs without
                    // the bottom bar.
                    composable(Routes.OrderModeMain.value) {
                        CompositionLocalProvider(LocalViewModelStoreOwner provides owner) {
                            OrderModeMainPage(appContext)
                        }
                    }
                }
            }

            // 使用 NavHost
            NavHost(
                navController = navController,
                startDestination = startDest,
                builder = appNavGraph
            )
        }
    }
}
