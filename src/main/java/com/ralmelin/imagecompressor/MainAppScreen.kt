/*
 * Draws the whole app from the view model's state. `uiState` is collected as Compose state, so any
 * change in `MainViewModel` recomposes this tree. `currentScreen` picks the one screen that fills
 * the `Scaffold` body, and moving between screens happens only by the view model changing that
 * field. Each screen gets the same view model to send user actions back. `exportMessage` is the
 * only other field read here: it drives the snackbar, and the view model is told to clear it after
 * it is shown.
 */
package com.ralmelin.imagecompressor

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.ralmelin.imagecompressor.data.model.CompressedImageResult
import com.ralmelin.imagecompressor.ui.screens.CompressScreen
import com.ralmelin.imagecompressor.ui.screens.HistoryScreen
import com.ralmelin.imagecompressor.ui.screens.HomeScreen
import com.ralmelin.imagecompressor.ui.screens.ResultScreen
import com.ralmelin.imagecompressor.ui.screens.SettingsScreen
import com.ralmelin.imagecompressor.ui.viewmodel.AppScreen
import com.ralmelin.imagecompressor.ui.viewmodel.MainViewModel

/**
 * Shows the screen of currentScreen, and each export message once in a snackbar before clearing it.
 */
@Composable
fun MainAppScreen(viewModel: MainViewModel, onShare: (CompressedImageResult) -> Unit) {
    val uiState by viewModel.uiState.collectAsState()
    val snackbarHostState = remember { SnackbarHostState() }

    // The effect is keyed on the message, so it restarts whenever the message changes. A null
    // message starts the effect but shows nothing.
    LaunchedEffect(uiState.exportMessage) {
        uiState.exportMessage?.let { message ->
            snackbarHostState.showSnackbar(message)
            // Runs only after `showSnackbar` returns, which happens when the snackbar is dismissed
            // or times out. If a new message arrives first, this effect is cancelled and the new
            // one shows instead.
            viewModel.clearExportMessage()
        }
    }

    // The inner padding from `Scaffold` is applied to the `Box`, so screen content is laid out
    // inside the scaffold's insets.
    Scaffold(snackbarHost = { SnackbarHost(snackbarHostState) }) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            // The `when` is exhaustive over `AppScreen`, so a new enum value needs a branch here.
            // `HOME` is the only screen that takes no state.
            when (uiState.currentScreen) {
                AppScreen.HOME -> HomeScreen(viewModel)
                AppScreen.COMPRESS -> CompressScreen(uiState, viewModel)
                AppScreen.RESULT -> ResultScreen(uiState, viewModel, onShare)
                AppScreen.HISTORY -> HistoryScreen(uiState, viewModel)
                AppScreen.SETTINGS -> SettingsScreen(uiState, viewModel)
            }
        }
    }
}
