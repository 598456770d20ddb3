/*
 * Robolectric tests launch MainActivity through appRule and check screens by their visible text:
 * the home screen appears with the app theme, and History and Settings each open and return home
 * through Back.
 */
package com.ralmelin.imagecompressor

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NavigationTest {
    @get:Rule val rule = appRule()

    @Test
    fun startShowsHomeWithTheAppThemeAfterTheSplash() {
        rule.onNodeWithText("Pick images").assertExists()
        // The activity's theme resource must end up as Theme_App once the home screen is showing.
        assertEquals(R.style.Theme_App, rule.activity.themeResId)
    }

    @Test
    fun homeLeadsToHistoryAndSettingsAndBack() {
        rule.onNodeWithText("History").performClick()
        rule.onNodeWithText("No compressions yet").assertExists()
        rule.onNodeWithText("Back").performClick()
        rule.onNodeWithText("Settings").performClick()
        rule.onNodeWithText("Default output format").assertExists()
        rule.onNodeWithText("Back").performClick()
        // After two Back presses, the home screen's button is showing again.
        rule.onNodeWithText("Pick images").assertExists()
    }
}
