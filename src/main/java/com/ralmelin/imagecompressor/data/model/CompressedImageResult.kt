/*
 * Holds the before-and-after facts of one compressed image, and derives a whole-number percentage
 * reduction plus display strings for the original, compressed and saved sizes.
 */
package com.ralmelin.imagecompressor.data.model

import android.net.Uri
import kotlin.ranges.coerceAtLeast

data class CompressedImageResult(
    val originalUri: Uri? = null,
    val originalName: String,
    val originalBytes: Long,
    val originalWidth: Int,
    val originalHeight: Int,
    val compressedFileUri: Uri? = null,
    val compressedFilePath: String,
    val compressedBytes: Long,
    val compressedWidth: Int,
    val compressedHeight: Int,
    val format: OutputFormat,
    val processingTimeMs: Long
) {
    /**
     * Growth is clamped to zero and integer division truncates: 1000 bytes down to 333 gives
     * 667*100/1000 = 66, and a non-positive original gives 0.
     */
    val reductionPercent: Int get() = if (originalBytes <= 0L) 0
        else (((originalBytes - compressedBytes).coerceAtLeast(0L)) * 100L / originalBytes).toInt()
    val displayOriginalSize: String get() = formatBytes(originalBytes)
    val displayCompressedSize: String get() = formatBytes(compressedBytes)
    val displaySavedSize: String get() = formatBytes((originalBytes - compressedBytes).coerceAtLeast(0L))
}
