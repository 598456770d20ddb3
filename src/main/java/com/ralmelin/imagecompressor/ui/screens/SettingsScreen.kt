/*
 * Edits the stored defaults through the view model's update methods. `HistorySettingsTest` shows
 * each change reaching both the current config and a newly created view model.
 */
package com.ralmelin.imagecompressor.ui.screens

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.ralmelin.imagecompressor.ui.viewmodel.MainUiState
import com.ralmelin.imagecompressor.ui.viewmodel.MainViewModel

/** The stored defaults, shown from the current config; each change is stored and applied at once. */
@Composable
fun SettingsScreen(uiState: MainUiState, viewModel: MainViewModel) {
    val config = uiState.config
    ScreenColumn("Settings", viewModel) {
        Text("Default output format", style = MaterialTheme.typography.titleMedium)
        // Only format, quality and metadata have defaults here; scale, maximum dimension and
        // target size are set per compression.
        FormatPicker(config.format, viewModel::updateDefaultFormat)
        LabeledSlider("Default quality", config.quality, 1..100, viewModel::updateDefaultQuality)
        SwitchRow("Strip metadata by default", config.stripMetadata, viewModel::updateDefaultStripMetadata)
    }
}
