/*
 * Starts the app's single screen: it installs the splash screen, turns on edge-to-edge drawing and
 * renders MainAppScreen inside AppTheme, backed by a MainViewModel scoped to this activity. Share
 * requests come back from the screen to this activity, where the view model builds the intent and
 * the activity opens a chooser.
 */
package com.ralmelin.imagecompressor

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.runtime.remember
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import com.ralmelin.imagecompressor.data.model.CompressedImageResult
import com.ralmelin.imagecompressor.ui.theme.AppTheme
import com.ralmelin.imagecompressor.ui.viewmodel.MainViewModel

class MainActivity : ComponentActivity() {

    private val viewModel: MainViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        // Install splash screen backward compatible
        installSplashScreen()
        // installSplashScreen runs before super.onCreate so the splash theme is applied before the
        // activity draws anything.
        super.onCreate(savedInstanceState)
        
        // Edge to edge design
        enableEdgeToEdge()

        setContent {
            AppTheme {
                MainAppScreen(
                    viewModel = viewModel,
                    onShare = remember(this) {
                        { result: CompressedImageResult ->
                            val shareIntent = viewModel.createShareIntent(result)
                            startActivity(Intent.createChooser(shareIntent, "Share Compressed Image"))
                        }
                    }
                )
            }
        }
    }
}
