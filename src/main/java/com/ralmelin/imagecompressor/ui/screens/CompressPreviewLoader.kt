package com.ralmelin.imagecompressor.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory

import androidx.compose.runtime.MutableState

import com.ralmelin.imagecompressor.data.model.ImageInfo

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Decodes a downsampled preview of the picked image and publishes it on the main thread; errors are ignored. */
suspend fun loadCompressPreview(
    context: Context,
    currentImage: ImageInfo,
    previewBitmap: MutableState<Bitmap?>
) {
    try {
        context.contentResolver.openInputStream(currentImage.uri)?.use { stream ->
            val opts = BitmapFactory.Options()
            // Decodes each side at a quarter: 4000x3000 becomes 1000x750, about 1/16 of the
            // pixels.
            opts.inSampleSize = 4
            val bmp = BitmapFactory.decodeStream(stream, null, opts)
            // If openInputStream returns null, nothing is published. If decoding fails, null is
            // published.
            withContext(Dispatchers.Main) {
                previewBitmap.value = bmp
            }
        }
    } catch (_: Exception) {}
}
