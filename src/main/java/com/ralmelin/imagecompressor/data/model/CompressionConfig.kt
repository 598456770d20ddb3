/*
 * Settings for a compression run; the defaults give JPEG at quality 75, full scale, with metadata
 * stripped.
 */
package com.ralmelin.imagecompressor.data.model

data class CompressionConfig(
    val format: OutputFormat = OutputFormat.JPEG,
    val quality: Int = 75,
    val scalePercent: Int = 100,
    val maxDimension: Int? = null,
    val targetSizeKb: Int? = null,
    val stripMetadata: Boolean = true
)
