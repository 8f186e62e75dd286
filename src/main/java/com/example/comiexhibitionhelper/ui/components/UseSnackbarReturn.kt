/*
 * Pairs a snackbar host composable with a message-showing function returning a Job.
 */
package com.example.comiexhibitionhelper.ui.components

import androidx.compose.runtime.Composable
import kotlinx.coroutines.Job

data class UseSnackbarReturn(
    val SnackBarHostWithDefault: @Composable () -> Unit,
    val useMessage: (params: UseMessageParams) -> Job,
)
