/*
 * Turns a content URI into a resized, re-encoded copy and exports it. inspectImage reads the name,
 * size, MIME type, pixel bounds and EXIF rotation into an ImageInfo. compress takes that
 * ImageInfo, subsample-decodes the image, rotates and scales it in one matrix pass, and encodes it
 * either at a fixed quality or by a quality search against a byte budget. It writes the bytes
 * under the app cache and returns a CompressedImageResult whose file path the two export methods
 * copy out. All blocking I/O runs on Dispatchers.IO, and compress checks for cancellation between
 * stages.
 */
package com.ralmelin.imagecompressor.data.engine

import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.provider.OpenableColumns

import androidx.core.content.FileProvider
import androidx.exifinterface.media.ExifInterface

import com.ralmelin.imagecompressor.data.model.CompressedImageResult
import com.ralmelin.imagecompressor.data.model.CompressionConfig
import com.ralmelin.imagecompressor.data.model.ImageInfo
import com.ralmelin.imagecompressor.data.model.OutputFormat

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.nio.file.Files

import kotlin.math.max
import kotlin.math.roundToInt

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

class ImageCompressorEngine(private val context: Context) {

    /**
     * Re-read from the context on every access rather than cached in a field.
     */
    private val contentResolver: ContentResolver
        get() = context.contentResolver

    // =========================================================================
    // Image Inspection
    // =========================================================================

    /**
     * Inspects a source image URI and returns its dimensions and metadata, or null if it can't be read.
     */
    suspend fun inspectImage(uri: Uri): ImageInfo? = withContext(Dispatchers.IO) {
        // Kept when the provider returns no DISPLAY_NAME column or a null value.
        var displayName = "image_${System.currentTimeMillis()}"
        // Zero stands for unknown and triggers the file-descriptor fallback below.
        var fileSize = 0L

        try {
            // Any provider failure aborts the whole inspection with null rather than a partial
            // ImageInfo.
            contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)

                if (cursor.moveToFirst()) {
                    if (nameIndex != -1) {
                        displayName = cursor.getString(nameIndex) ?: displayName
                    }
                    if (sizeIndex != -1) {
                        fileSize = cursor.getLong(sizeIndex)
                    }
                }
            }
        } catch (e: Exception) {
            return@withContext null
        }

        // Covers providers that omit SIZE or report it as zero, by asking the opened descriptor
        // for its length.
        if (fileSize == 0L) {
            try {
                contentResolver.openAssetFileDescriptor(uri, "r")?.use {
                    fileSize = it.length
                }
            } catch (e: Exception) {
                return@withContext null
            }
        }

        val mimeType = try {
            // A provider that gives no type is treated as JPEG instead of failing.
            contentResolver.getType(uri) ?: "image/jpeg"
        } catch (e: Exception) {
            return@withContext null
        }

        // decode dimensions
        val options = BitmapFactory.Options().apply {
            // Only the header is parsed, so no pixel memory is allocated. outWidth and outHeight
            // stay non-positive when the stream can't be opened or decoded, which the check below
            // turns into null.
            inJustDecodeBounds = true
        }
        try {
            contentResolver.openInputStream(uri)?.use { inputStream ->
                BitmapFactory.decodeStream(inputStream, null, options)
            }
        } catch (e: Exception) {
            return@withContext null
        }

        val width = options.outWidth
        val height = options.outHeight

        if (width <= 0 || height <= 0) {
            return@withContext null
        }

        // read exif rotation if possible
        var orientation = 0
        // A second stream is opened because the first one was consumed by the bounds decode. EXIF
        // errors are ignored and leave the rotation at 0. Only the three pure rotations are
        // mapped, so flipped or transposed orientations count as 0.
        try {
            contentResolver.openInputStream(uri)?.use { inputStream ->
                val exif = ExifInterface(inputStream)
                val orient = exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL
                )
                orientation = when (orient) {
                    ExifInterface.ORIENTATION_ROTATE_90 -> 90
                    ExifInterface.ORIENTATION_ROTATE_180 -> 180
                    ExifInterface.ORIENTATION_ROTATE_270 -> 270
                    else -> 0
                }
            }
        } catch (_: Exception) {
        }

        ImageInfo(
            uri = uri,
            name = displayName,
            sizeBytes = fileSize,
            width = width,
            height = height,
            mimeType = mimeType,
            orientationDegrees = orientation
        )
    }

    // =========================================================================
    // Optimized Image Compression
    // =========================================================================

    /**
     * Compresses a single image to target size or quality level efficiently.
     */
    suspend fun compress(imageInfo: ImageInfo, config: CompressionConfig): CompressedImageResult = withContext(Dispatchers.IO) {
        val startTime = System.currentTimeMillis()
        // Throws CancellationException if the calling coroutine was cancelled, so no later stage
        // runs; the same call recurs between each stage below.
        ensureActive()

        val orientatedWidth = imageInfo.effectiveWidth
        val orientatedHeight = imageInfo.effectiveHeight

        // 1. Calculate target size in pixels
        var targetWidth = orientatedWidth
        var targetHeight = orientatedHeight

        // Only 10 to 99 percent shrinks; 100 or any value outside the range keeps full size.
        // Example: 4000x3000 at 50 gives 2000x1500.
        if (config.scalePercent in 10..99) {
            val ratio = config.scalePercent / 100.0
            targetWidth = (orientatedWidth * ratio).roundToInt().coerceAtLeast(1)
            targetHeight = (orientatedHeight * ratio).roundToInt().coerceAtLeast(1)
        }

        // Caps the longer side without ever enlarging. Example: 2000x1500 with maxDimension 1200
        // gives ratio 0.6 and 1200x900.
        if (config.maxDimension != null) {
            val maxDim = config.maxDimension
            val currentMax = max(targetWidth, targetHeight)
            if (currentMax > maxDim) {
                val ratio = maxDim.toDouble() / currentMax
                targetWidth = (targetWidth * ratio).roundToInt().coerceAtLeast(1)
                targetHeight = (targetHeight * ratio).roundToInt().coerceAtLeast(1)
            }
        }

        ensureActive()

        // 2. Efficiently compute inSampleSize for subsampling (to load small bitmaps and save RAM)
        val inSampleSize = calculateInSampleSize(
            imageInfo.width,
            imageInfo.height,
            targetWidth,
            targetHeight
        )

        // ARGB_8888 keeps full colour and alpha, so PNG and WebP output keep transparency.
        val decodeOptions = BitmapFactory.Options().apply {
            this.inSampleSize = inSampleSize
            this.inPreferredConfig = Bitmap.Config.ARGB_8888
        }

        // Unlike inspectImage, a null stream or failed decode here throws instead of returning
        // null.
        var originalBitmap: Bitmap = contentResolver.openInputStream(imageInfo.uri)?.use { inputStream ->
            BitmapFactory.decodeStream(inputStream, null, decodeOptions)
        } ?: throw IllegalStateException("Unable to decode source bitmap")

        ensureActive()

        // 3. Create the final perfectly scaled and rotated bitmap
        val matrix = Matrix()
        if (imageInfo.orientationDegrees != 0) {
            matrix.postRotate(imageInfo.orientationDegrees.toFloat())
        }

        // A 90 or 270 degree rotation swaps the decoded bitmap's sides, and the scale is measured
        // against the rotated sides. Example: decoded 2000x1500 rotated 90 becomes 1500x2000; a
        // 900x1200 target gives scale 0.6 on both axes.
        val rotatedWidth = if (imageInfo.orientationDegrees == 90 || imageInfo.orientationDegrees == 270) {
            originalBitmap.height
        } else {
            originalBitmap.width
        }
        val rotatedHeight = if (imageInfo.orientationDegrees == 90 || imageInfo.orientationDegrees == 270) {
            originalBitmap.width
        } else {
            originalBitmap.height
        }

        val finalScaleX = targetWidth.toFloat() / rotatedWidth.toFloat()
        val finalScaleY = targetHeight.toFloat() / rotatedHeight.toFloat()
        // Scale is posted after rotation, so X already refers to the output width.
        matrix.postScale(finalScaleX, finalScaleY)

        // One pass both rotates and resizes; the true flag turns on bilinear filtering for
        // smoother downscaling.
        val finalBitmap = Bitmap.createBitmap(
            originalBitmap, 0, 0, originalBitmap.width, originalBitmap.height, matrix, true
        )

        // createBitmap can return the source itself when nothing changes, and recycling it then
        // would destroy the bitmap still being encoded.
        if (finalBitmap != originalBitmap) {
            originalBitmap.recycle()
        }

        ensureActive()

        // 4. Compress final bitmap
        val compressFormat = getCompressFormat(config.format)
        val compressedBytes: ByteArray

        val targetSizeKb = config.targetSizeKb
        // Target-size mode needs a positive budget and is skipped for PNG, whose lossless encoder
        // ignores quality, so a search would have nothing to vary.
        if (targetSizeKb != null && targetSizeKb > 0 && config.format != OutputFormat.PNG) {
            // Iterative Binary Search quality compression (Target Size Mode)
            val targetSizeBytes = targetSizeKb.toLong() * 1024L
            compressedBytes = compressToTargetSize(finalBitmap, compressFormat, targetSizeBytes)
        } else {
            // Fixed quality mode
            val quality = config.quality.coerceIn(1, 100)
            val outputStream = ByteArrayOutputStream()
            finalBitmap.compress(compressFormat, quality, outputStream)
            compressedBytes = outputStream.toByteArray()
        }

        ensureActive()

        // 5. Save compressed file into app cache
        val cacheDir = File(context.cacheDir, "compressed")
        if (!cacheDir.exists()) {
            cacheDir.mkdirs()
        }

        // A name without a dot is kept whole. Example: photo.jpg with JPEG becomes
        // compressed_photo.jpg.
        val fileNameWithoutExt = imageInfo.name.substringBeforeLast('.')
        val outFileName = "compressed_${fileNameWithoutExt}.${config.format.extension}"
        // Each run writes into a folder of its own, so no later run overwrites a file that an
        // earlier result or history record points to.
        val outFile = File(Files.createTempDirectory(cacheDir.toPath(), "run").toFile(), outFileName)

        FileOutputStream(outFile).use { outputFileStream ->
            outputFileStream.write(compressedBytes)
        }

        // 6. Metadata copy & privacy preservation (only applies to JPEG)
        if (!config.stripMetadata && config.format == OutputFormat.JPEG) {
            try {
                contentResolver.openInputStream(imageInfo.uri)?.use { originStream ->
                    val originExif = ExifInterface(originStream)
                    val outExif = ExifInterface(outFile.absolutePath)

                    // Copy date & camera headers safe values
                    originExif.getAttribute(ExifInterface.TAG_DATETIME)?.let {
                        outExif.setAttribute(ExifInterface.TAG_DATETIME, it)
                    }
                    originExif.getAttribute(ExifInterface.TAG_MAKE)?.let {
                        outExif.setAttribute(ExifInterface.TAG_MAKE, it)
                    }
                    originExif.getAttribute(ExifInterface.TAG_MODEL)?.let {
                        outExif.setAttribute(ExifInterface.TAG_MODEL, it)
                    }
                    outExif.saveAttributes()
                }
            } catch (e: Exception) {
                // safely skip if copy fails
            }
        }

        // Read from disk after the EXIF rewrite, so the reported size includes the added tags.
        val compressedSizeBytes = outFile.length()
        val endTime = System.currentTimeMillis()

        CompressedImageResult(
            originalUri = imageInfo.uri,
            originalName = imageInfo.name,
            originalBytes = imageInfo.sizeBytes,
            originalWidth = orientatedWidth,
            originalHeight = orientatedHeight,
            compressedFileUri = FileProvider.getUriForFile(
                context,
                "${context.packageName}.fileprovider",
                outFile
            ),
            compressedFilePath = outFile.absolutePath,
            compressedBytes = compressedSizeBytes,
            compressedWidth = finalBitmap.width,
            compressedHeight = finalBitmap.height,
            format = config.format,
            processingTimeMs = endTime - startTime
        )
    }

    /**
     * Helper binary-search quality compressor loop.
     */
    private fun compressToTargetSize(bitmap: Bitmap, format: Bitmap.CompressFormat, targetBytes: Long): ByteArray {
        // Searches qualities 10 to 95 and moves 5 past the midpoint on each side, which takes
        // fewer encodes than single steps. Example: 52 fits, so the next try is 76; that is too
        // big, so 64 is tried and fits; 70 is then too big and the loop ends with 64 as the
        // result.
        var minQuality = 10
        var maxQuality = 95
        // An empty array marks that no quality tried so far met the budget.
        var bestOutputBytes = ByteArray(0)

        while (minQuality <= maxQuality) {
            val quality = (minQuality + maxQuality) / 2
            val stream = ByteArrayOutputStream()
            bitmap.compress(format, quality, stream)
            val currentBytes = stream.toByteArray()

            if (currentBytes.size <= targetBytes) {
                // This fits. Save it and try higher quality.
                bestOutputBytes = currentBytes
                minQuality = quality + 5
            } else {
                // Too large. Try lower quality.
                maxQuality = quality - 5
            }
        }

        // If we couldn't hit a quality small enough, just use the smallest quality possible (10%)
        if (bestOutputBytes.isEmpty()) {
            val stream = ByteArrayOutputStream()
            bitmap.compress(format, 10, stream)
            bestOutputBytes = stream.toByteArray()
        }

        return bestOutputBytes
    }

    /**
     * Copies the compressed file from cache into the MediaStore Pictures/IndicCompress folder.
     */
    suspend fun exportToMediaStore(result: CompressedImageResult): Uri? = withContext(Dispatchers.IO) {
        val sourceFile = File(result.compressedFilePath)
        // The cached file may already be gone, for example after the cache was cleared.
        if (!sourceFile.exists()) return@withContext null

        // A timestamped name keeps repeated exports from clashing in the shared collection.
        val newFileName = "IndicCompress_${System.currentTimeMillis()}.${result.format.extension}"

        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, newFileName)
            put(MediaStore.Images.Media.MIME_TYPE, result.format.mimeType)
            // From Android Q on, the item goes to Pictures/IndicCompress and stays pending, hidden
            // from other apps, until the copy completes and the flag is cleared below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/IndicCompress")
                put(MediaStore.Images.Media.IS_PENDING, 1)
            }
        }

        val collectionUri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        } else {
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        }

        // A null insert means MediaStore refused the row, and nothing has been written yet.
        val destUri = contentResolver.insert(collectionUri, values) ?: return@withContext null

        try {
            contentResolver.openOutputStream(destUri)?.use { os ->
                sourceFile.inputStream().use { input ->
                    input.copyTo(os)
                }
            }
        } catch (e: Exception) {
            // Deletes the half-written row so no empty or broken image stays in the gallery.
            contentResolver.delete(destUri, null, null)
            return@withContext null
        }

        // Clearing IS_PENDING publishes the item. If that fails, the row is removed so no hidden
        // entry is left behind.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.clear()
            values.put(MediaStore.Images.Media.IS_PENDING, 0)
            try {
                contentResolver.update(destUri, values, null, null)
            } catch (e: Exception) {
                contentResolver.delete(destUri, null, null)
                return@withContext null
            }
        }

        return@withContext destUri
    }

    /**
     * Copies the compressed file from cache to a user-selected destination URI (e.g. custom folder)
     */
    suspend fun exportToSafUri(sourceFilePath: String, destinationUri: Uri): Boolean = withContext(Dispatchers.IO) {
        val sourceFile = File(sourceFilePath)
        if (!sourceFile.exists()) return@withContext false

        // Any copy failure becomes false; the caller gets no exception detail.
        try {
            contentResolver.openOutputStream(destinationUri)?.use { os ->
                sourceFile.inputStream().use { input ->
                    input.copyTo(os)
                }
            }
            true
        } catch (e: Exception) {
            false
        }
    }

    private fun getCompressFormat(format: OutputFormat): Bitmap.CompressFormat {
        return when (format) {
            OutputFormat.JPEG -> Bitmap.CompressFormat.JPEG
            OutputFormat.PNG -> Bitmap.CompressFormat.PNG
            // From Android R on, the lossy WebP constant is used because the older generic WEBP
            // constant is deprecated.
            OutputFormat.WEBP -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    Bitmap.CompressFormat.WEBP_LOSSY
                } else {
                    @Suppress("DEPRECATION")
                    Bitmap.CompressFormat.WEBP
                }
            }
        }
    }

    /**
     * Returns a power of two and keeps doubling while the halved source divided by the factor
     * still meets both required sides. This keeps the decoded bitmap at least as large as the
     * target, so the matrix only scales down. Example: 4000x3000 toward 1200x900 halves to
     * 2000x1500. At 1 both halves meet the target, so the factor becomes 2. Then 750 is below 900,
     * so the result is 2.
     */
    private fun calculateInSampleSize(
        srcWidth: Int,
        srcHeight: Int,
        reqWidth: Int,
        reqHeight: Int
    ): Int {
        var inSampleSize = 1
        if (srcHeight > reqHeight || srcWidth > reqWidth) {
            var halfHeight = srcHeight / 2
            var halfWidth = srcWidth / 2

            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2
            }
        }
        return inSampleSize
    }
}
