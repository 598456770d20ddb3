/*
 * Shows the latest compression result and offers three ways out: save to the gallery, export to a
 * document the user picks, or share. The compressed preview loads off the main thread like the
 * compress screen's. Save and export are done by the view model, which reports back through the
 * export message shown by the snackbar. Sharing is left to the `onShare` callback.
 */
package com.ralmelin.imagecompressor.ui.screens

import android.graphics.Bitmap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp

import com.ralmelin.imagecompressor.data.model.CompressedImageResult
import com.ralmelin.imagecompressor.ui.viewmodel.MainUiState
import com.ralmelin.imagecompressor.ui.viewmodel.MainViewModel

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The latest result with its figures, and the ways to save, export and share it. */
@Composable
fun ResultScreen(uiState: MainUiState, viewModel: MainViewModel, onShare: (CompressedImageResult) -> Unit) {
    // With no result the screen draws nothing.
    val result = uiState.latestResult ?: return
    // Keyed on the result, so a new result starts without the old bitmap.
    val compressedBitmap = remember(result) { mutableStateOf<Bitmap?>(null) }
    // Reads the compressed file on the IO dispatcher. The effect is cancelled if the result
    // changes.
    LaunchedEffect(result) { withContext(Dispatchers.IO) { loadResultPreview(result, compressedBitmap) } }
    // The document picker is asked for the result's own MIME type. A null URI means the user
    // cancelled, and then nothing is written.
    val exporter = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument(result.format.mimeType)) { uri ->
        uri?.let { viewModel.exportToSaf(result, it) }
    }

    ScreenColumn("Result", viewModel) {
        compressedBitmap.value?.let {
            Image(it.asImageBitmap(), contentDescription = "Compressed image", modifier = Modifier.fillMaxWidth().height(200.dp))
        }
        // `reductionPercent` is clamped: `EngineRulesTest` shows 0 when the file grew, and 66 for
        // 1000 bytes down to 333.
        Text("Reduced by ${result.reductionPercent}%, saved ${result.displaySavedSize}", style = MaterialTheme.typography.titleMedium)
        Text("Original: ${result.displayOriginalSize} · ${result.originalWidth} x ${result.originalHeight}")
        Text("Compressed: ${result.displayCompressedSize} · ${result.compressedWidth} x ${result.compressedHeight}")
        Text("Format: ${result.format.displayName} · ${result.processingTimeMs} ms")
        // The flow test shows this writing into `Pictures/IndicCompress` and then showing a "Saved
        // to" message.
        Button(onClick = { viewModel.exportToGallery(result) }) { Text("Save to gallery") }
        // The suggested name is the compressed file's own name, for example "compressed_photo.jpg"
        // for photo.jpg.
        OutlinedButton(onClick = { exporter.launch(File(result.compressedFilePath).name) }) { Text("Export") }
        // The flow test shows this opening a chooser with a `FileProvider` URI and a read grant.
        OutlinedButton(onClick = { onShare(result) }) { Text("Share") }
    }
}
