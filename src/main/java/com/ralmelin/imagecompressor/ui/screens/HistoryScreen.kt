/*
 * Lists the history records held in `uiState` with the total saved at the top. The list order is
 * the order of `uiState.history`; `HistorySettingsTest` shows the newest first. Deleting one
 * record or clearing all goes through the view model, and the list changes only when it
 * republishes state.
 */
package com.ralmelin.imagecompressor.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.ralmelin.imagecompressor.data.model.formatBytes
import com.ralmelin.imagecompressor.ui.viewmodel.MainUiState
import com.ralmelin.imagecompressor.ui.viewmodel.MainViewModel

import java.text.DateFormat
import java.util.Date

/** Past compressions, newest first, with the total saved. */
@Composable
fun HistoryScreen(uiState: MainUiState, viewModel: MainViewModel) {
    ScreenColumn("History", viewModel) {
        // `HistorySettingsTest` shows that a record whose file grew adds nothing to this total.
        Text("Total saved: ${formatBytes(uiState.totalSavingsBytes)}", style = MaterialTheme.typography.titleMedium)
        // Clear all is offered only when there is something to clear.
        if (uiState.history.isEmpty()) {
            Text("No compressions yet")
        } else {
            OutlinedButton(onClick = viewModel::clearHistory) { Text("Clear all") }
        }
        uiState.history.forEach { record ->
            Card(Modifier.fillMaxWidth()) {
                Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(record.fileName, fontWeight = FontWeight.Bold)
                        // For example, 2000 bytes compressed to 1000 shows "2.0 KB → 1000 B
                        // (-50%)".
                        Text("${formatBytes(record.originalBytes)} → ${formatBytes(record.compressedBytes)} (-${record.reductionPercent}%)")
                        Text("${record.originalDims} → ${record.compressedDims} · ${record.format}")
                        // The timestamp is read as epoch milliseconds and shown with a medium date
                        // and short time in the device locale.
                        Text(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(record.timestamp)))
                    }
                    // Deletes by record id, not by position in the list.
                    TextButton(onClick = { viewModel.deleteHistoryItem(record.id) }) { Text("Delete") }
                }
            }
        }
    }
}
