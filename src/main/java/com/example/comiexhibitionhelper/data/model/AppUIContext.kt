package com.example.comiexhibitionhelper.data.model

import androidx.compose.foundation.layout.PaddingValues
import androidx.navigation.NavHostController
import com.example.comiexhibitionhelper.ui.components.UseMessageParams
import kotlinx.coroutines.Job

/**
 * What the app shell hands every page: the navigation controller, the padding the shell's bars
 * take, and the sender of snackbar messages (a page built alone, as in a preview, shows none).
 */
data class AppUIContext(
    val controller: NavHostController,
    val outerPadding: PaddingValues,
    val useMessage: (UseMessageParams) -> Job = { Job() },
)
