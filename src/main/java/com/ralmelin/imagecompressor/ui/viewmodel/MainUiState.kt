/*
 * Holds the whole UI state as one immutable snapshot: the current screen, picked images, settings,
 * compression progress, history and export feedback. Two values are derived from these fields on
 * each read.
 */
package com.ralmelin.imagecompressor.ui.viewmodel

import com.ralmelin.imagecompressor.data.model.CompressedImageResult
import com.ralmelin.imagecompressor.data.model.CompressionConfig
import com.ralmelin.imagecompressor.data.model.HistoryRecord
import com.ralmelin.imagecompressor.data.model.ImageInfo

data class MainUiState(
    val currentScreen:     AppScreen                  = AppScreen.HOME,
    val selectedImages:    List<ImageInfo>             = emptyList(),
    val currentImageIndex: Int                         = 0,
    val config:            CompressionConfig           = CompressionConfig(),
    val compressionState:  CompressionUiState          = CompressionUiState.Idle,
    val latestResult:      CompressedImageResult?      = null,  // most recent
    val history:           List<HistoryRecord>         = emptyList(),
    val exportMessage:     String?                     = null,  // message after export
) {
    /**
     * Returns null rather than throwing when the list is empty or the index is out of range.
     */
    val currentImage get() = selectedImages.getOrNull(currentImageIndex)
    /**
     * Recomputed on every access. Each record adds only positive savings, so a file that grew from
     * 100 to 120 bytes counts as 0, not -20.
     */
    val totalSavingsBytes get() = history.sumOf { (it.originalBytes - it.compressedBytes).coerceAtLeast(0) }
}
