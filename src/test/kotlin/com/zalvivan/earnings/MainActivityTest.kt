/*
 * Smoke test that launches MainActivity on a phone-sized screen with native graphics, so real
 * pixels can be captured. It checks the Shift tab first. It then clicks each other tab, finds that
 * tab's empty-state text and saves a PNG after each step.
 */
package com.zalvivan.earnings

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Starts the app as the launcher does and opens each tab; writes target/screenshots/<tab>.png. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
class MainActivityTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun opensOnEachTab() {
        // With no stored data, the app opens on the Shift tab, off shift.
        rule.onNodeWithText("Start shift").assertIsDisplayed()
        shot("shift")
        for ((tab, seen) in listOf(
            "Offers" to "No offers yet. Start a shift and every offer you're sent is saved here.",
            "Insights" to "No offers yet. Start a shift and every offer will be analysed here.",
            "Settings" to "Accept criteria",
        )) {
            // onLast is used because the tab's text can match more than one node; the last one is
            // clicked.
            rule.onAllNodesWithText(tab).onLast().performClick()
            rule.onNodeWithText(seen).assertIsDisplayed()
            shot(tab.lowercase())
        }
    }

    private fun shot(name: String) {
        // waitForIdle lets recomposition finish, so the picture shows the newly opened tab.
        rule.waitForIdle()
        rule.activity.screenshot(File("target/screenshots/$name.png"))
    }
}
