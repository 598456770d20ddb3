/*
 * Drives the HISTORY and SETTINGS screens from `MainActivity` and checks what they show against
 * the history database and stored preferences. It also checks two storage rules directly: an
 * unknown stored format name, and the history cap. The view model is looked up from the activity
 * whenever it is needed, so every check sees the instance the UI is using.
 */
package com.ralmelin.imagecompressor

import android.content.Context
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.SemanticsMatcher
import androidx.lifecycle.ViewModelProvider
import com.ralmelin.imagecompressor.data.db.HistoryDatabase
import com.ralmelin.imagecompressor.data.model.CompressionConfig
import com.ralmelin.imagecompressor.data.model.HistoryRecord
import com.ralmelin.imagecompressor.data.model.OutputFormat
import com.ralmelin.imagecompressor.data.repo.PreferencesRepo
import com.ralmelin.imagecompressor.ui.viewmodel.MainViewModel
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** History and default settings, run from MainActivity on the real HISTORY and SETTINGS screens, and their rules. */
@RunWith(RobolectricTestRunner::class)
class HistorySettingsTest {
    @get:Rule val rule = appRule()
    private val activity get() = rule.activity
    private val viewModel get() = ViewModelProvider(activity)[MainViewModel::class.java]

    private fun record(name: String, original: Long, compressed: Long, timestamp: Long) = HistoryRecord(
        timestamp = timestamp, fileName = name, originalBytes = original, compressedBytes = compressed,
        originalDims = "400x300", compressedDims = "200x150", format = "JPEG"
    )

    @Test
    fun historyListsRecordsWithTheTotalSavedAndDeletesThem() {
        // Records are inserted straight into the database, so `loadHistory` is called to read them
        // into the view model before the screen opens.
        val db = HistoryDatabase(activity)
        db.insert(record("shrunk.jpg", 2000, 1000, timestamp = 1))
        db.insert(record("grew.jpg", 500, 700, timestamp = 2))
        viewModel.loadHistory()
        rule.onNodeWithText("History").performClick()
        // The record that grew counts as nothing saved.
        rule.onNodeWithText("Total saved: 1000 B").assertExists()
        rule.onNodeWithText("shrunk.jpg").assertExists()
        // 2000 bytes is at least 1 KB, so it shows as 2.0 KB, while 1000 bytes stays in bytes.
        rule.onNodeWithText("2.0 KB → 1000 B (-50%)").assertExists()

        // The first Delete belongs to grew.jpg, because its timestamp of 2 is the newest and is
        // listed first.
        rule.onAllNodes(hasText("Delete") and hasClickAction())[0].performClick()
        // Waits for the list to refresh after the delete.
        rule.waitUntil { rule.onAllNodesWithText("grew.jpg").fetchSemanticsNodes().isEmpty() }
        assertEquals(listOf("shrunk.jpg"), db.getAll().map { it.fileName })

        rule.onNodeWithText("Clear all").performClick()
        rule.onNodeWithText("No compressions yet").assertExists()
        assertEquals(emptyList<HistoryRecord>(), db.getAll())
    }

    @Test
    fun settingsAreStoredAppliedAndStartTheNextRun() {
        rule.onNodeWithText("Settings").performClick()
        // Selects the WebP row by its display name.
        rule.onNodeWithText("WebP (.webp)").performScrollTo().performClick()
        // The quality slider is the only node with a progress action on this screen. It is set
        // straight to 40.
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).performScrollTo()
            .performSemanticsAction(SemanticsActions.SetProgress) { it(40f) }
        // The strip-metadata switch is the only toggleable node. The expected config below shows
        // that one click turns it off.
        rule.onNode(isToggleable()).performScrollTo().performClick()
        rule.onNodeWithText("Default quality: 40").assertExists()

        val expected = CompressionConfig(format = OutputFormat.WEBP, quality = 40, stripMetadata = false)
        assertEquals(expected, viewModel.uiState.value.config)
        // A view model built fresh from the application reads the stored values, so the defaults
        // carry over to the next run.
        assertEquals(expected, MainViewModel(activity.application).uiState.value.config)
    }

    @Test
    fun storedRulesReadUnknownFormatsAsJpegAndKeepTheNewest100() {
        // Writes an unknown format name straight into the preferences file, so reading it back
        // exercises the fallback.
        activity.getSharedPreferences("indic_compress_prefs", Context.MODE_PRIVATE).edit().putString("default_format", "GIF").commit()
        assertEquals(OutputFormat.JPEG, PreferencesRepo(activity).defaultFormat)

        val db = HistoryDatabase(activity)
        (1..101).shuffled().forEach { db.insert(record("$it.jpg", 10, 5, timestamp = it.toLong())) }
        val all = db.getAll()
        assertEquals(100, all.size)
        // Only the 100 newest remain, listed from newest to oldest whatever the insert order;
        // timestamp 1 is the one dropped.
        assertEquals((101 downTo 2).toList(), all.map { it.timestamp.toInt() })
    }
}
