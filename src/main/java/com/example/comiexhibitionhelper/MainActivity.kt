package com.example.comiexhibitionhelper

import android.annotation.SuppressLint
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import androidx.core.view.WindowCompat
import com.bhm.ble.BleManager
import com.example.comiexhibitionhelper.service.gatt.stopAdvertise
import com.example.comiexhibitionhelper.ui.theme.ComiExhibitionHelperTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Content draws behind the system bars, so the composables must apply window insets
        // themselves.
        WindowCompat.setDecorFitsSystemWindows(window, false)

        setContent {
            ComiExhibitionHelperTheme {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background
                ) {
                    GreetingPreview(
                        application = { application },
                        finishAndRemoveTask = { finishAndRemoveTask() }
                    )
                }
            }
        }
    }

    /**
     * Lint flags the Bluetooth calls below as needing runtime permission; this only silences that
     * check and requests nothing.
     */
    @SuppressLint("MissingPermission")
    override fun onDestroy() {
        super.onDestroy()
        // Scanning, connections and advertising are stopped here so they do not outlive the
        // activity.
        BleManager.get().apply {
            stopScan()
            closeAll()
        }
        stopAdvertise(this@MainActivity)
    }
}
