/*
 * Keeps the default output format, quality and metadata-stripping choice in a private
 * SharedPreferences file, with each getter returning a default when the key is unset.
 */
package com.ralmelin.imagecompressor.data.repo

import android.content.Context
import android.content.SharedPreferences

import com.ralmelin.imagecompressor.data.model.OutputFormat

/**
 * SharedPreferences wrapper for user settings
 */
class PreferencesRepo(context: Context) {

    private val prefs: SharedPreferences = context.getSharedPreferences(
        "indic_compress_prefs", Context.MODE_PRIVATE
    )

    var defaultFormat: OutputFormat
        get() = try {
            // The format is stored by its enum name; an unknown stored name makes valueOf throw,
            // and the catch falls back to JPEG.
            OutputFormat.valueOf(prefs.getString(KEY_FORMAT, OutputFormat.JPEG.name) ?: OutputFormat.JPEG.name)
        } catch (_: Exception) {
            OutputFormat.JPEG
        }
        set(value) = prefs.edit().putString(KEY_FORMAT, value.name).apply()

    /**
     * There is no range check on write, and reads default to 75. Setters use apply(), which writes
     * to disk in the background.
     */
    var defaultQuality: Int
        get() = prefs.getInt(KEY_QUALITY, 75)
        set(value) = prefs.edit().putInt(KEY_QUALITY, value).apply()

    var defaultStripMetadata: Boolean
        get() = prefs.getBoolean(KEY_STRIP_METADATA, true)
        set(value) = prefs.edit().putBoolean(KEY_STRIP_METADATA, value).apply()

    companion object {
        private const val KEY_FORMAT = "default_format"
        private const val KEY_QUALITY = "default_quality"
        private const val KEY_STRIP_METADATA = "default_strip_metadata"
    }
}
