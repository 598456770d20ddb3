/*
 * Test helpers launch MainActivity with fresh view model state, write random-pixel images into the
 * cache's compressed folder, and turn those files into content URIs through the app's
 * FileProvider. A test calls writeImage first, then contentUriOf, to hand the app a file as if the
 * user had picked it.
 */
package com.ralmelin.imagecompressor

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import java.io.File
import java.util.Random

/**
 * The rule that launches MainActivity. Lifecycle keeps the first Application in a static view model
 * factory while Robolectric makes a new one for each test; it is forgotten first, so that each
 * test's MainViewModel works in that test's own folders, as in a real process.
 */
fun appRule() = ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
    .apply { isAccessible = true }.set(null, null)
    .let { createAndroidComposeRule<MainActivity>() }

/** Pictures made in the run, in the cache folder that the app's FileProvider serves. */
fun writeImage(context: Context, name: String, width: Int, height: Int, format: Bitmap.CompressFormat = Bitmap.CompressFormat.JPEG): File {
    // The fixed seed gives the same pixels on every call, so a given size and format always
    // produce the same file.
    val random = Random(7)
    // OR-ing 0xFF000000 makes each pixel opaque, and nextInt(0xFFFFFF) yields colors from 0x000000
    // to 0xFFFFFE, so noisy images compress poorly.
    val pixels = IntArray(width * height) { 0xFF000000.toInt() or random.nextInt(0xFFFFFF) }
    // mkdirs creates the compressed folder if it is missing, and an existing file of the same name
    // is overwritten.
    val file = File(context.cacheDir, "compressed/$name").apply { parentFile!!.mkdirs() }
    // PNG is lossless and ignores the quality of 95.
    file.outputStream().use { Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888).compress(format, 95, it) }
    return file
}

/**
 * FileProvider caches its paths statically while Robolectric gives each test a new data folder,
 * so the cache is cleared before a content URI is made.
 */
fun contentUriOf(context: Context, file: File): Uri {
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    // The authority is the package name plus ".fileprovider", and getUriForFile throws
    // IllegalArgumentException for a file outside the provider's configured paths.
    return FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
}
