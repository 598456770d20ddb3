/*
 * Lists the three output formats with their file extension, MIME type and display label, and maps
 * a MIME string back to one.
 */
package com.ralmelin.imagecompressor.data.model

/**
 * Supported output formats
 */
enum class OutputFormat(val extension: String, val mimeType: String, val displayName: String) {
    JPEG("jpg", "image/jpeg", "JPEG (.jpg)"),
    WEBP("webp", "image/webp", "WebP (.webp)"),
    PNG("png", "image/png", "PNG (.png)");

    companion object {
        fun fromMime(mime: String?): OutputFormat {
            // Matching is by case-insensitive substring, webp before png; a null or other MIME,
            // such as "image/heic", falls back to JPEG.
            return when {
                mime?.contains("webp", ignoreCase = true) == true -> WEBP
                mime?.contains("png", ignoreCase = true) == true -> PNG
                else -> JPEG
            }
        }
    }
}
