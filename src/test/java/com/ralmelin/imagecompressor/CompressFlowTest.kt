/*
 * Runs the real UI from `MainActivity` under Robolectric and checks both what is shown and what
 * ends up in files and the history database. The photo picker, document picker and chooser never
 * really open: the test takes the intent Robolectric recorded and hands back a result itself. App
 * state is read from the activity's `MainViewModel` at the moment of each check. Compression
 * finishes asynchronously, so steps wait for text to appear before going on.
 */
package com.ralmelin.imagecompressor

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import com.ralmelin.imagecompressor.data.db.HistoryDatabase
import com.ralmelin.imagecompressor.data.model.CompressedImageResult
import com.ralmelin.imagecompressor.ui.viewmodel.CompressionUiState
import com.ralmelin.imagecompressor.ui.viewmodel.MainViewModel
import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Picking, compressing, saving, exporting and sharing, run from MainActivity on the real COMPRESS and RESULT screens. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CompressFlowTest {
    @get:Rule val rule = appRule()
    private val activity get() = rule.activity
    /**
     * A getter, not a field, so each access reads the latest state value.
     */
    private val uiState get() = ViewModelProvider(activity)[MainViewModel::class.java].uiState.value

    /**
     * Matches a substring and gives up with a timeout after 10 seconds, which covers compression
     * running off the main thread.
     */
    private fun waitForText(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Requires a click action, so the "Compress" screen title is never matched instead of the
     * button. Scrolls first because the button may be below the visible part of the column.
     */
    private fun click(text: String) = rule.onNode(hasText(text) and hasClickAction()).performScrollTo().performClick()

    /** Hands the picked URIs back from the photo picker, as Android would. */
    private fun pick(vararg uris: Uri) {
        rule.onNodeWithText("Pick images").performClick()
        // The click only records the picker intent. The next lines answer it as the system would.
        val request = shadowOf(activity).nextStartedActivityForResult
        // The first URI creates the `ClipData` and the rest are added as items, which is how
        // several picked images come back. At least one URI must be given, or `uris[0]` throws.
        val clip = ClipData.newRawUri(null, uris[0]).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().apply { clipData = clip })
    }

    private fun pickAndCompress(): CompressedImageResult {
        // A 400x300 JPEG, which the checks below expect to keep its size.
        pick(contentUriOf(activity, writeImage(activity, "photo.jpg", 400, 300)))
        waitForText("photo.jpg")
        click("Compress")
        // "Save to gallery" appears only on the result screen, so `latestResult` is set by then.
        waitForText("Save to gallery")
        return uiState.latestResult!!
    }

    @Test
    fun pickShowsTheFirstImageAndItsDetails() {
        val first = writeImage(activity, "photo.jpg", 400, 300)
        pick(contentUriOf(activity, first), contentUriOf(activity, writeImage(activity, "other.jpg", 20, 20)))
        waitForText("photo.jpg")
        // Effective width and height in the details line.
        rule.onNodeWithText("400 x 300", substring = true).assertExists()
        rule.onNodeWithText("image/jpeg", substring = true).assertExists()
        rule.onNodeWithText("2 image(s) selected").assertExists()
        // The size read from the content URI must equal the file's length on disk.
        assertEquals(first.length(), uiState.currentImage!!.sizeBytes)
    }

    @Test
    fun pickingNoDecodableImageSaysSo() {
        // A text file, so decoding it fails.
        val notes = File(activity.cacheDir, "compressed/notes.txt").apply { parentFile!!.mkdirs(); writeText("not a picture") }
        pick(contentUriOf(activity, notes))
        waitForText("Could not decode selected image(s)")
    }

    @Test
    fun compressShowsTheResultAndStoresFileAndHistory() {
        val result = pickAndCompress()
        rule.onNodeWithText("Compressed: ${result.displayCompressedSize} · 400 x 300").assertExists()
        rule.onNodeWithText("Original: ${result.displayOriginalSize} · 400 x 300").assertExists()
        rule.onNodeWithText("Reduced by ${result.reductionPercent}%", substring = true).assertExists()
        // The reported compressed size must equal the length of the file actually written.
        assertEquals(File(result.compressedFilePath).length(), result.compressedBytes)
        assertEquals(listOf("photo.jpg"), HistoryDatabase(activity).getAll().map { it.fileName })
    }

    @Test
    fun aCancelledCompressionReturnsToIdleAndStoresNothing() {
        // A large image, so compression is still running when Cancel is clicked.
        pick(contentUriOf(activity, writeImage(activity, "large.jpg", 3000, 2000)))
        waitForText("large.jpg")
        click("Compress")
        // The Processing status text is shown while compression runs.
        rule.onNodeWithText("Compressing image...").assertExists()
        click("Cancel")
        // Gives the cancelled work time to stop before checking that nothing was stored.
        Thread.sleep(2000)
        rule.onNode(hasText("Compress") and hasClickAction()).assertExists()
        assertEquals(CompressionUiState.Idle, uiState.compressionState)
        // A cancelled run must add no history record.
        assertEquals(emptyList<Any>(), HistoryDatabase(activity).getAll())
    }

    @Test
    fun aFailedCompressionShowsItsMessage() {
        val source = writeImage(activity, "photo.jpg", 40, 30)
        pick(contentUriOf(activity, source))
        waitForText("photo.jpg")
        // The source is deleted after the pick but before Compress, so reading it fails during
        // compression.
        source.delete()
        click("Compress")
        rule.waitUntil(10_000) { uiState.compressionState is CompressionUiState.Error }
        // The error message is shown exactly as the state holds it.
        rule.onNodeWithText((uiState.compressionState as CompressionUiState.Error).message).assertExists()
    }

    @Test
    fun saveToGalleryCopiesTheFileIntoPictures() {
        val result = pickAndCompress()
        val resolver = shadowOf(activity.contentResolver)
        val gallery = ByteArrayOutputStream()
        // The first insert into a new content resolver gets id 1.
        resolver.registerOutputStream(Uri.parse("content://media/external_primary/images/media/1"), gallery)
        click("Save to gallery")
        waitForText("Saved to Pictures/IndicCompress")
        // The `relative_path` column of the single `MediaStore` insert names the folder.
        assertEquals("Pictures/IndicCompress", resolver.insertStatements.single().contentValues.getAsString("relative_path"))
        // The gallery copy must be byte-for-byte the compressed file.
        assertArrayEquals(File(result.compressedFilePath).readBytes(), gallery.toByteArray())
    }

    @Test
    fun exportWritesTheChosenDocument() {
        val result = pickAndCompress()
        click("Export")
        val request = shadowOf(activity).nextStartedActivityForResult
        // `EXTRA_TITLE` carries the suggested file name from the Export button.
        assertEquals("compressed_photo.jpg", request.intent.getStringExtra(Intent.EXTRA_TITLE))
        val document = Uri.parse("content://documents/chosen.jpg")
        val written = ByteArrayOutputStream()
        shadowOf(activity.contentResolver).registerOutputStream(document, written)
        // Returns the chosen document URI as the picker's result data.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(document))
        waitForText("Exported successfully")
        assertArrayEquals(File(result.compressedFilePath).readBytes(), written.toByteArray())
    }

    @Test
    fun shareOffersTheFileThroughTheFileProvider() {
        val result = pickAndCompress()
        click("Share")
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the actual `ACTION_SEND` intent in `EXTRA_INTENT`.
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        // Without the read grant, the receiving app could not open the content URI.
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("com.ralmelin.imagecompressor.fileprovider", uri.authority)
        // Opening the URI through the content resolver reads the file via the `FileProvider`,
        // proving it serves the same bytes.
        val shared = activity.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
        assertArrayEquals(File(result.compressedFilePath).readBytes(), shared)
    }
}
