/*
 * Checks the compression rules directly against `ImageCompressorEngine`, with no UI. Each case
 * writes a picture during the run, inspects it through a content URI with `inspectImage`, then
 * passes that info and a `CompressionConfig` to `compress`. Both calls suspend, so they are
 * wrapped in `runBlocking`. Results are checked by their sizes, by the bytes written, and by
 * decoding or reading the EXIF data of the output file.
 */
package com.ralmelin.imagecompressor

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.exifinterface.media.ExifInterface
import androidx.test.core.app.ApplicationProvider
import com.ralmelin.imagecompressor.data.engine.ImageCompressorEngine
import com.ralmelin.imagecompressor.data.model.CompressedImageResult
import com.ralmelin.imagecompressor.data.model.CompressionConfig
import com.ralmelin.imagecompressor.data.model.OutputFormat
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The rules that compression rests on, through the real engine on pictures made in the run. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EngineRulesTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val engine = ImageCompressorEngine(context)

    /**
     * `inspectImage` returning null would mean the picture could not be read, and the `!!` fails
     * the test then.
     */
    private fun compress(source: File, config: CompressionConfig): CompressedImageResult = runBlocking {
        engine.compress(engine.inspectImage(contentUriOf(context, source))!!, config)
    }

    /**
     * Formats sizes as "WxH" so they compare as one string.
     */
    private fun CompressedImageResult.dims() = "${compressedWidth}x$compressedHeight"

    @Test
    fun scaleAndMaximumDimensionSetTheOutputSize() {
        val source = writeImage(context, "photo.jpg", 400, 300)
        // A scale of 50% halves both sides: 400x300 gives 200x150.
        assertEquals("200x150", compress(source, CompressionConfig(scalePercent = 50)).dims())
        // The longer side is capped and the aspect ratio kept: 400 becomes 100, and 300*100/400
        // gives 75.
        assertEquals("100x75", compress(source, CompressionConfig(maxDimension = 100)).dims())
        // A maximum above the image size never enlarges it.
        assertEquals("400x300", compress(source, CompressionConfig(maxDimension = 1000)).dims())
    }

    @Test
    fun aLaterCompressionOfTheSameImageKeepsTheEarlierFile() {
        val source = writeImage(context, "photo.jpg", 400, 300)
        val first = compress(source, CompressionConfig(quality = 90))
        compress(source, CompressionConfig(quality = 10))
        // The first output file is still intact after the second run, so each compression writes
        // its own file.
        assertEquals(first.compressedBytes, File(first.compressedFilePath).length())
    }

    @Test
    fun exifRotationSwapsWidthAndHeight() {
        val source = writeImage(context, "photo.jpg", 400, 300)
        // Tags the JPEG as rotated 90 degrees without touching its pixels.
        ExifInterface(source.absolutePath).apply {
            setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_90.toString())
            saveAttributes()
        }
        val info = runBlocking { engine.inspectImage(contentUriOf(context, source))!! }
        assertEquals(90, info.orientationDegrees)
        // A 90-degree rotation swaps the effective sides: 400x300 reads as 300x400.
        assertEquals("300x400", "${info.effectiveWidth}x${info.effectiveHeight}")
        val result = runBlocking { engine.compress(info, CompressionConfig()) }
        assertEquals("300x400", result.dims())
        val decoded = BitmapFactory.decodeFile(result.compressedFilePath)
        // The decoded output is itself 300x400, so the pixels were rotated rather than only
        // re-tagged.
        assertEquals("300x400", "${decoded.width}x${decoded.height}")
    }

    @Test
    fun targetSizeFitsJpegAndWebpOrFallsBackToTheLowestQuality() {
        val source = writeImage(context, "photo.png", 300, 300, Bitmap.CompressFormat.PNG)
        for (format in listOf(OutputFormat.JPEG, OutputFormat.WEBP)) {
            // Quality 10 stands as the lowest quality, the size that the fallback case must hit.
            val lowest = compress(source, CompressionConfig(format = format, quality = 10)).compressedBytes
            val fitted = compress(source, CompressionConfig(format = format, targetSizeKb = 40)).compressedBytes
            // The 40 KB target is met at a quality above the lowest, so the file is larger than at
            // quality 10 but no more than 40*1024 bytes.
            assertTrue("$format: $lowest < $fitted <= 40 KB", fitted > lowest && fitted <= 40 * 1024)
            // A 1 KB target cannot be reached, so the result equals the quality-10 output exactly.
            assertEquals(lowest, compress(source, CompressionConfig(format = format, targetSizeKb = 1)).compressedBytes)
        }
        val png = compress(source, CompressionConfig(format = OutputFormat.PNG, targetSizeKb = 1))
        // For PNG the target is ignored: the output is the same size as with no target and stays
        // above 1 KB.
        assertEquals(compress(source, CompressionConfig(format = OutputFormat.PNG)).compressedBytes, png.compressedBytes)
        assertTrue(png.compressedBytes > 1024)
    }

    @Test
    fun metadataIsKeptOnlyWhenNotStrippedForJpeg() {
        val source = writeImage(context, "photo.jpg", 40, 30)
        ExifInterface(source.absolutePath).apply { setAttribute(ExifInterface.TAG_MAKE, "TestCam"); saveAttributes() }
        // Reads the camera-make tag back from the compressed file.
        fun make(config: CompressionConfig) = ExifInterface(compress(source, config).compressedFilePath).getAttribute(ExifInterface.TAG_MAKE)
        assertEquals("TestCam", make(CompressionConfig(stripMetadata = false)))
        assertNull(make(CompressionConfig(stripMetadata = true)))
        // WebP output carries no make tag even when metadata is not stripped.
        assertNull(make(CompressionConfig(format = OutputFormat.WEBP, stripMetadata = false)))
    }

    @Test
    fun mimeTypesMapToFormatsAndReductionIsClamped() {
        assertEquals(OutputFormat.WEBP, OutputFormat.fromMime("image/webp"))
        // MIME matching ignores case.
        assertEquals(OutputFormat.PNG, OutputFormat.fromMime("IMAGE/PNG"))
        // An unknown type and a null type both map to JPEG.
        assertEquals(OutputFormat.JPEG, OutputFormat.fromMime("image/gif"))
        assertEquals(OutputFormat.JPEG, OutputFormat.fromMime(null))
        fun reduction(original: Long, compressed: Long) =
            CompressedImageResult(originalName = "a", originalBytes = original, originalWidth = 1, originalHeight = 1,
                compressedFilePath = "a", compressedBytes = compressed, compressedWidth = 1, compressedHeight = 1,
                format = OutputFormat.JPEG, processingTimeMs = 0).reductionPercent
        // Saving 667 of 1000 bytes is 66.7%, which is truncated to 66, not rounded up.
        assertEquals(66, reduction(1000, 333))
        // A file that grew reports 0, never a negative value.
        assertEquals(0, reduction(500, 700))
        // An original of 0 bytes reports 0 instead of dividing by zero.
        assertEquals(0, reduction(0, 100))
    }
}
