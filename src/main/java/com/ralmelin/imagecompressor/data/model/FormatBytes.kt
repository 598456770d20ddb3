/*
 * Turns a byte count into short display text.
 */
package com.ralmelin.imagecompressor.data.model

import java.util.Locale

/**
 * Readable size for the user: whole bytes below 1 KB, then KB and MB with one decimal.
 */
fun formatBytes(bytes: Long): String = when {
    bytes < 1024L -> "$bytes B"
    // For example, 1536 gives "1.5 KB". `Locale.US` keeps the dot as the decimal mark on every
    // device.
    bytes < 1024L * 1024L -> String.format(Locale.US, "%.1f KB", bytes / 1024.0)
    else -> String.format(Locale.US, "%.1f MB", bytes / (1024.0 * 1024.0))
}
