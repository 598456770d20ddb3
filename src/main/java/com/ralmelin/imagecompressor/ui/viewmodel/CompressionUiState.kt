/*
 * Models one compression run as exactly one of four states: idle, in progress with a progress
 * value and status message, finished with a result, or failed with an error message.
 */
package com.ralmelin.imagecompressor.ui.viewmodel

import com.ralmelin.imagecompressor.data.model.CompressedImageResult

sealed class CompressionUiState {
    object Idle : CompressionUiState()
    data class Processing(val progress: Float, val statusMessage: String) : CompressionUiState()
    data class Success(val result: CompressedImageResult) : CompressionUiState()
    data class Error(val message: String) : CompressionUiState()
}
