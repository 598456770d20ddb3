/*
 * Keeps the image compressor's whole screen state in one StateFlow that the UI observes, and
 * replaces it through copy() on each change. Picking images inspects them through the engine and
 * opens the compress screen. Compression then runs the engine, stores a history record, reloads
 * the history list and moves to the result screen. Export and share calls report their outcome
 * through exportMessage. Persisted defaults seed the initial config, and the updateDefault methods
 * write to preferences and to the live config together.
 */
package com.ralmelin.imagecompressor.ui.viewmodel

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ralmelin.imagecompressor.data.db.HistoryDatabase
import com.ralmelin.imagecompressor.data.engine.ImageCompressorEngine
import com.ralmelin.imagecompressor.data.model.CompressedImageResult
import com.ralmelin.imagecompressor.data.model.CompressionConfig
import com.ralmelin.imagecompressor.data.model.HistoryRecord
import com.ralmelin.imagecompressor.data.model.OutputFormat
import com.ralmelin.imagecompressor.data.repo.PreferencesRepo
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {

    private val engine = ImageCompressorEngine(application)
    private val db = HistoryDatabase(application)
    private val prefs = PreferencesRepo(application)

    /**
     * The stored defaults are read only once, when the view model is created. Later preference
     * changes reach the config only through the updateDefault methods.
     */
    private val _uiState = MutableStateFlow(
        MainUiState(
            config = CompressionConfig(
                format = prefs.defaultFormat,
                quality = prefs.defaultQuality,
                stripMetadata = prefs.defaultStripMetadata
            )
        )
    )
    val uiState: StateFlow<MainUiState> = _uiState.asStateFlow()

    /**
     * Holds the most recent compression coroutine so that a new run or a cancel can stop it.
     */
    private var compressionJob: Job? = null

    init {
        // Loads history at creation so the history list is filled before the user opens that
        // screen.
        loadHistory()
    }

    fun navigateTo(screen: AppScreen) {
        // Clears exportMessage so an old export result does not appear on the next screen.
        _uiState.update { it.copy(currentScreen = screen, exportMessage = null) }
    }

    fun loadHistory() {
        viewModelScope.launch {
            val recs = db.getAll()
            _uiState.update { it.copy(history = recs) }
        }
    }

    fun clearHistory() {
        viewModelScope.launch {
            db.clearAll()
            // Sets an empty list directly instead of querying the database again after clearing
            // it.
            _uiState.update { it.copy(history = emptyList()) }
        }
    }

    fun deleteHistoryItem(id: Long) {
        viewModelScope.launch {
            db.deleteItem(id)
            // Reloads after the delete has finished, so the removed item is gone from the
            // refreshed list.
            loadHistory()
        }
    }

    fun onImagesSelected(uris: List<Uri>) {
        // An empty selection, such as a cancelled picker, changes nothing and shows no message.
        if (uris.isEmpty()) return
        viewModelScope.launch {
            // Images the engine cannot inspect are dropped without a message. For example, three
            // URIs with one unreadable image give two entries and the normal success path.
            val infos = uris.mapNotNull { engine.inspectImage(it) }
            if (infos.isNotEmpty()) {
                _uiState.update {
                    it.copy(
                        selectedImages = infos,
                        currentImageIndex = 0,
                        currentScreen = AppScreen.COMPRESS,
                        compressionState = CompressionUiState.Idle,
                        exportMessage = null
                    )
                }
            } else {
                // Reached only when every selected URI failed inspection.
                _uiState.update { it.copy(exportMessage = "Could not decode selected image(s)") }
            }
        }
    }

    /**
     * These setters change only the current config and do not persist it; the updateDefault
     * methods below also write to preferences.
     */
    fun setOutputFormat(format: OutputFormat) {
        _uiState.update { it.copy(config = it.config.copy(format = format)) }
    }

    fun setQuality(quality: Int) {
        _uiState.update { it.copy(config = it.config.copy(quality = quality)) }
    }

    fun setScalePercent(scale: Int) {
        _uiState.update { it.copy(config = it.config.copy(scalePercent = scale)) }
    }

    fun setMaxDimension(maxDim: Int?) {
        _uiState.update { it.copy(config = it.config.copy(maxDimension = maxDim)) }
    }

    fun setTargetSizeKb(targetKb: Int?) {
        _uiState.update { it.copy(config = it.config.copy(targetSizeKb = targetKb)) }
    }

    fun setStripMetadata(strip: Boolean) {
        _uiState.update { it.copy(config = it.config.copy(stripMetadata = strip)) }
    }

    fun startCompression() {
        // Takes a snapshot of the image and config before launching, so setter calls made during
        // the run do not affect it.
        val image = _uiState.value.currentImage ?: return
        val config = _uiState.value.config

        // Cancels any earlier run so that only the latest one can write a result or a history
        // record.
        compressionJob?.cancel()
        compressionJob = viewModelScope.launch {
            // Progress is a fixed 0.5 because the engine call reports no progress of its own while
            // it runs.
            _uiState.update { it.copy(compressionState = CompressionUiState.Processing(0.5f, "Compressing image...")) }
            try {
                val result = engine.compress(image, config)

                // Dimensions are stored as text in "WxH" form, so a 4000 by 3000 image becomes
                // "4000x3000".
                val record = HistoryRecord(
                    fileName = result.originalName,
                    originalBytes = result.originalBytes,
                    compressedBytes = result.compressedBytes,
                    originalDims = "${result.originalWidth}x${result.originalHeight}",
                    compressedDims = "${result.compressedWidth}x${result.compressedHeight}",
                    format = result.format.name,
                    savedPath = result.compressedFilePath
                )
                // The insert must finish before loadHistory runs, so the refreshed list includes
                // this record.
                db.insert(record)
                loadHistory()

                _uiState.update {
                    it.copy(
                        compressionState = CompressionUiState.Success(result),
                        latestResult = result,
                        currentScreen = AppScreen.RESULT,
                        exportMessage = null
                    )
                }
            } catch (e: Exception) {
                // Cancelling compressionJob surfaces here as a CancellationException, so a
                // cancelled run returns to Idle instead of showing an error, unless a newer run has
                // already replaced it.
                if (e is CancellationException) {
                    if (compressionJob == coroutineContext[Job]) {
                        _uiState.update { it.copy(compressionState = CompressionUiState.Idle) }
                    }
                } else {
                    // Falls back to a generic message when the exception carries no message.
                    _uiState.update { it.copy(compressionState = CompressionUiState.Error(e.message ?: "Compression failed")) }
                }
            }
        }
    }

    fun cancelCompression() {
        compressionJob?.cancel()
        // Sets Idle right away instead of waiting for the coroutine to reach its catch block.
        _uiState.update { it.copy(compressionState = CompressionUiState.Idle) }
    }

    fun exportToGallery(result: CompressedImageResult) {
        viewModelScope.launch {
            // A null URI from the MediaStore export is treated as failure.
            val uri = engine.exportToMediaStore(result)
            _uiState.update {
                it.copy(
                    exportMessage = if (uri != null) "Saved to Pictures/IndicCompress" else "Failed to save to Gallery"
                )
            }
        }
    }

    fun exportToSaf(result: CompressedImageResult, destinationUri: Uri) {
        viewModelScope.launch {
            // Copies from the compressed file path to the destination URI the caller supplies, and
            // reports only success or failure.
            val success = engine.exportToSafUri(result.compressedFilePath, destinationUri)
            _uiState.update {
                it.copy(
                    exportMessage = if (success) "Exported successfully" else "Failed to export to selected folder"
                )
            }
        }
    }

    fun createShareIntent(result: CompressedImageResult): Intent {
        // The read-URI flag lets the receiving app open compressedFileUri. The caller is
        // responsible for starting this intent.
        return Intent(Intent.ACTION_SEND).apply {
            type = result.format.mimeType
            putExtra(Intent.EXTRA_STREAM, result.compressedFileUri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
    }

    fun clearExportMessage() {
        _uiState.update { it.copy(exportMessage = null) }
    }

    fun updateDefaultFormat(format: OutputFormat) {
        // Persists the default and also applies it to the current config, so it takes effect
        // without a restart.
        prefs.defaultFormat = format
        _uiState.update { it.copy(config = it.config.copy(format = format)) }
    }

    fun updateDefaultQuality(quality: Int) {
        prefs.defaultQuality = quality
        _uiState.update { it.copy(config = it.config.copy(quality = quality)) }
    }

    fun updateDefaultStripMetadata(strip: Boolean) {
        prefs.defaultStripMetadata = strip
        _uiState.update { it.copy(config = it.config.copy(stripMetadata = strip)) }
    }
}
