/*
 * Starts the app under Robolectric and saves a picture of the screen. `waitForIdle` lets Compose
 * finish layout, then the decor view is drawn into a bitmap and written out as a PNG.
 */
package com.ralmelin.imagecompressor

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The start (not a test): launches MainActivity under Robolectric as Android would, lets it settle
 * and writes a picture of the screen to target/screen.png. Run: mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        // Without layout the view would be 0x0, and `createBitmap` throws for a zero width or
        // height.
        rule.waitForIdle()
        val view = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // A relative path, resolved against the working directory of the test run.
        val file = File("target/screen.png")
        // PNG is lossless, so the quality of 100 is ignored.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen picture: ${file.absolutePath}")
    }
}
