/*
 * Drives MainActivity's Settings screen under Robolectric and checks that each stepper or toggle
 * click is written straight into Store.settings.
 */
package com.zalvivan.earnings

import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class SettingsTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun steppersAndTogglesChangeTheSettings() {
        rule.onNodeWithText("Settings").performClick()
        rule.onNodeWithText("+").performClick()
        assertEquals(12.5, Store.settings.value.minHourlyRate, 1e-9)
        // Toggles are picked by their position among all toggleable nodes, so adding or reordering
        // switches changes which one index 2 hits.
        rule.onAllNodes(isToggleable())[2].performClick()   // Minimum £ per mile
        assertTrue(Store.settings.value.usePoundsPerMile)
        // The label is the minus sign character, not a hyphen, and index 1 picks the second
        // stepper's minus button.
        rule.onAllNodesWithText("−")[1].performClick()
        assertEquals(0.55, Store.settings.value.minPoundsPerMile, 1e-9)
        rule.onAllNodes(isToggleable())[0].performClick()   // Show the badge over the ride app
        // The badge toggle starts on, so one click leaves it off.
        assertFalse(Store.settings.value.overlayEnabled)
    }
}
