package com.ralmelin.imagecompressor.ui.screens

import android.graphics.Bitmap
import android.graphics.BitmapFactory

import androidx.compose.runtime.MutableState

import com.ralmelin.imagecompressor.data.model.CompressedImageResult

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Decodes a downsampled preview of the compressed file, if it exists, and publishes it on the main thread. */
suspend fun loadResultPreview(
    result: CompressedImageResult,
    compressedBitmap: MutableState<Bitmap?>
) {
    try {
        val f = File(result.compressedFilePath)
        // A missing file leaves the previous bitmap in place. A failed decode publishes null.
        if (f.exists()) {
            val opts = BitmapFactory.Options()
            // Halves each side, so 2000x1500 decodes as 1000x750.
            opts.inSampleSize = 2
            val bmp = BitmapFactory.decodeFile(f.absolutePath, opts)
            withContext(Dispatchers.Main) {
                compressedBitmap.value = bmp
            }
        }
    } catch (_: Exception) {}
}
