package com.example.comiexhibitionhelper.ui.components

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import kotlinx.coroutines.CoroutineScope

/** A remembered snackbar host state and the composition's coroutine scope. */
@Composable
fun useScaffoldState(): Pair<SnackbarHostState, CoroutineScope> =
    Pair(remember { SnackbarHostState() }, rememberCoroutineScope())
