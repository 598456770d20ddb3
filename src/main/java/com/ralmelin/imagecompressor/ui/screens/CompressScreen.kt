/*
 * Shows the first selected image and lets the user edit the compression config before starting.
 * Every control is fed from `uiState.config` and calls a view model setter, so a change only
 * appears after the view model publishes new state. A preview bitmap is loaded off the main thread
 * into a state holder tied to the current image. `compressionState` decides whether the bottom
 * shows progress with Cancel, or the Compress button with any error above it.
 */
package com.ralmelin.imagecompressor.ui.screens

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

import com.ralmelin.imagecompressor.ui.viewmodel.CompressionUiState
import com.ralmelin.imagecompressor.ui.viewmodel.MainUiState
import com.ralmelin.imagecompressor.ui.viewmodel.MainViewModel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The first picked image, its details, the settings for this compression and the Compress button. */
@Composable
fun CompressScreen(uiState: MainUiState, viewModel: MainViewModel) {
    // With no current image the screen draws nothing at all.
    val image = uiState.currentImage ?: return
    val config = uiState.config
    val context = LocalContext.current
    // The holder is keyed on the image, so picking another image starts again from a null preview
    // instead of showing the old bitmap.
    val previewBitmap = remember(image) { mutableStateOf<Bitmap?>(null) }
    // Decoding runs on the IO dispatcher so it does not block the UI thread. The effect is
    // cancelled and restarted when the image changes.
    LaunchedEffect(image) { withContext(Dispatchers.IO) { loadCompressPreview(context, image, previewBitmap) } }

    ScreenColumn("Compress", viewModel) {
        // Until the preview has been set, no image area is drawn.
        previewBitmap.value?.let {
            Image(it.asImageBitmap(), contentDescription = image.name, modifier = Modifier.fillMaxWidth().height(200.dp))
        }
        Text(image.name, style = MaterialTheme.typography.titleMedium)
        // These are the effective sizes: `EngineRulesTest` shows them swapped for a 90-degree EXIF
        // rotation, for example 400x300 read as 300x400.
        Text("${image.displaySize} · ${image.effectiveWidth} x ${image.effectiveHeight} · ${image.mimeType}")
        // Only the first image is shown, but this count covers every selected image.
        Text("${uiState.selectedImages.size} image(s) selected")

        Text("Output format", style = MaterialTheme.typography.titleMedium)
        FormatPicker(config.format, viewModel::setOutputFormat)
        LabeledSlider("Quality", config.quality, 1..100, viewModel::setQuality)
        LabeledSlider("Scale %", config.scalePercent, 10..100, viewModel::setScalePercent)
        OptionalNumberField("Max dimension (px)", config.maxDimension, viewModel::setMaxDimension)
        OptionalNumberField("Target size (KB)", config.targetSizeKb, viewModel::setTargetSizeKb)
        SwitchRow("Strip metadata", config.stripMetadata, viewModel::setStripMetadata)

        // Only `Processing` hides the Compress button. `Idle`, `Error` and every other state show
        // it, so the user can try again after a failure.
        when (val state = uiState.compressionState) {
            is CompressionUiState.Processing -> {
                // The progress lambda is read when the bar is drawn, so progress updates do not
                // need to rebuild this call.
                LinearProgressIndicator(progress = { state.progress }, modifier = Modifier.fillMaxWidth())
                Text(state.statusMessage)
                OutlinedButton(onClick = viewModel::cancelCompression) { Text("Cancel") }
            }
            else -> {
                // Error text is shown above the button until the state changes.
                if (state is CompressionUiState.Error) {
                    Text(state.message, color = MaterialTheme.colorScheme.error)
                }
                Button(onClick = viewModel::startCompression) { Text("Compress") }
            }
        }
    }
}
