package com.ralmelin.imagecompressor.data.model

import android.net.Uri

/**
 * Represents a picked image with its metadata
 */
data class ImageInfo(
    val uri: Uri,
    val name: String,
    val sizeBytes: Long,
    val width: Int,
    val height: Int,
    val mimeType: String,
    val orientationDegrees: Int = 0
) {
    val displaySize: String get() = formatBytes(sizeBytes)
    /** Effective width/height after applying EXIF rotation */
    val effectiveWidth: Int get() = if (orientationDegrees == 90 || orientationDegrees == 270) height else width
    /**
     * Only 90 and 270 swap the axes. Values of 0, 180 or any other number keep the stored width
     * and height.
     */
    val effectiveHeight: Int get() = if (orientationDegrees == 90 || orientationDegrees == 270) width else height
}
