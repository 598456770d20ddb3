/*
 * Small stateless controls shared by the Compress and Settings screens. Each takes the current
 * value and a callback, and keeps no state of its own, so what it shows is always what the caller
 * passes in. `ScreenColumn` frames a screen with a title, a Back button and vertical scrolling.
 */
package com.ralmelin.imagecompressor.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.ralmelin.imagecompressor.data.model.OutputFormat
import com.ralmelin.imagecompressor.ui.viewmodel.AppScreen
import com.ralmelin.imagecompressor.ui.viewmodel.MainViewModel

import kotlin.math.roundToInt

/** A titled screen that scrolls, with a way back to HOME. */
@Composable
fun ScreenColumn(title: String, viewModel: MainViewModel, content: @Composable ColumnScope.() -> Unit) {
    // Scroll is applied before padding, so the padding scrolls with the content instead of staying
    // fixed at the edges.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Back always goes to HOME, whichever screen was open before.
            TextButton(onClick = { viewModel.navigateTo(AppScreen.HOME) }) { Text("Back") }
            Text(title, style = MaterialTheme.typography.titleLarge)
        }
        content()
    }
}

/**
 * One row for each `OutputFormat`, in the enum's declared order.
 */
@Composable
fun FormatPicker(selected: OutputFormat, onSelect: (OutputFormat) -> Unit) {
    OutputFormat.entries.forEach { format ->
        Row(
            Modifier.fillMaxWidth().selectable(selected == format, onClick = { onSelect(format) }),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // `onClick` is null because the whole row is `selectable`, so a tap anywhere on the
            // row, including its text, calls `onSelect` exactly once.
            RadioButton(selected = selected == format, onClick = null)
            Text(format.displayName)
        }
    }
}

/**
 * Shows the label with the current value, above a slider limited to `range`.
 */
@Composable
fun LabeledSlider(label: String, value: Int, range: IntRange, onChange: (Int) -> Unit) {
    Text("$label: $value")
    // `Slider` works on floats. Each move is rounded to the nearest Int, for example 39.6 gives
    // 40, and the callback fires repeatedly while dragging.
    Slider(
        value = value.toFloat(),
        onValueChange = { onChange(it.roundToInt()) },
        valueRange = range.first.toFloat()..range.last.toFloat()
    )
}

/**
 * The label takes the remaining width, so the switch sits at the end of the row.
 */
@Composable
fun SwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onChange)
    }
}

/** A number field whose empty text means no value. */
@Composable
fun OptionalNumberField(label: String, value: Int?, onChange: (Int?) -> Unit) {
    // The text is derived from `value`. Clearing the field sends null. Text that is not an Int,
    // such as "12a", a lone "-" or a number too large for Int, sends nothing, so the field keeps
    // showing the last accepted value. A negative number such as "-5" does parse and is passed on.
    OutlinedTextField(
        value = value?.toString() ?: "",
        onValueChange = { text -> if (text.isEmpty()) onChange(null) else text.toIntOrNull()?.let(onChange) },
        label = { Text(label) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        modifier = Modifier.fillMaxWidth()
    )
}
