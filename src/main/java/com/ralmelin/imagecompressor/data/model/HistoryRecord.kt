/*
 * A stored summary of one past compression that keeps dimensions and format as strings and
 * computes its reduction like the result model does.
 */
package com.ralmelin.imagecompressor.data.model

data class HistoryRecord(
    val id: Long = 0,
    val timestamp: Long = System.currentTimeMillis(),
    val fileName: String,
    val originalBytes: Long,
    val compressedBytes: Long,
    val originalDims: String,
    val compressedDims: String,
    val format: String,
    val savedPath: String? = null
) {
    /**
     * Uses the same clamped, truncating formula: 2048 bytes down to 512 gives 1536*100/2048 = 75.
     */
    val reductionPercent: Int get() = if (originalBytes <= 0L) 0
        else (((originalBytes - compressedBytes).coerceAtLeast(0L)) * 100L / originalBytes).toInt()
}
