/*
 * The start screen. It registers the system photo picker for several images and hands whatever
 * URIs come back to `onImagesSelected`. After a pick, the flow test sees the chosen image's
 * details on the compress screen. The other buttons only change `currentScreen`.
 */
package com.ralmelin.imagecompressor.ui.screens

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.ralmelin.imagecompressor.R
import com.ralmelin.imagecompressor.ui.viewmodel.AppScreen
import com.ralmelin.imagecompressor.ui.viewmodel.MainViewModel

/** The start screen: pick images from the system photo picker, or go to HISTORY or SETTINGS. */
@Composable
fun HomeScreen(viewModel: MainViewModel) {
    // The launcher has to be registered during composition, before any click can launch it. If the
    // user cancels, the picker returns an empty list, and that empty list is still passed on.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia()) { uris ->
        viewModel.onImagesSelected(uris)
    }
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            stringResource(R.string.app_name),
            style = MaterialTheme.typography.headlineMedium,
            color = MaterialTheme.colorScheme.primary
        )
        Text("Compress pictures to JPEG, WebP or PNG")
        // `ImageOnly` keeps videos out of the picker.
        Button(onClick = {
            picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
        }) { Text("Pick images") }
        OutlinedButton(onClick = { viewModel.navigateTo(AppScreen.HISTORY) }) { Text("History") }
        OutlinedButton(onClick = { viewModel.navigateTo(AppScreen.SETTINGS) }) { Text("Settings") }
    }
}
