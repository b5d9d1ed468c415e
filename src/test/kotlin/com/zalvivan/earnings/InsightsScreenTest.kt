/*
 * UI tests for the Insights tab, run against MainActivity under Robolectric on a tall screen.
 * Before each test, three taken offers dated a few seconds back are recorded and marked finished
 * 30 minutes after acceptance, against a 20-minute quote. The last node labelled Insights is then
 * clicked. The tests tap a heatmap hour, the suggested-buffer button and the Recommendations page,
 * and check both what is shown and what is saved in Store.settings.
 */
package com.zalvivan.earnings

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class InsightsScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /** Three well-paid offers taken this hour, each quoted 20 min and taking 30. */
    @Before
    fun history() {
        val now = System.currentTimeMillis()
        for (i in 1..3) {
            // Fares are £20, £20.50 and £21 for a 20-minute, 6-mile quote. The timestamps are 1 to
            // 3 seconds apart.
            val id = Store.recordOffer(19.50 + i * 0.5, 20.0, 6.0, false, OfferParser.CardDetails(), now - i * 1000L)
            // Accepted at the offer time and completed 30 minutes later, so each trip takes 1.5
            // times its quote.
            Store.updateJob(id) { it.copy(outcome = "taken", acceptedAt = it.date, completedAt = it.date + 30 * 60_000L) }
        }
        rule.onAllNodesWithText("Insights").onLast().performClick()
    }

    @Test
    fun heatmapHourSaysWorkAndItsDialogClosesWithDone() {
        // £20.50 over 24 minutes is £51.25/hr, which shows as 51 in the cell.
        rule.onNodeWithText("51").performClick()   // middle £/hr of £20, £20.50, £21 over 24 min
        val now = System.currentTimeMillis()
        // The dialog title joins the long day name and the hour label of the current time, the
        // same cell the offers fall in.
        val title = "${Insights.dayNamesLong[Insights.day(now)]} ${Insights.hourLabel(Insights.hour(now))}"
        rule.onNodeWithText(title).assertIsDisplayed()
        rule.onAllNodesWithText("Work").assertCountEquals(2)      // the legend and the verdict
        rule.onNodeWithText("Done").performClick()
        // Once the dialog is closed, only the legend's Work remains.
        rule.onAllNodesWithText("Work").assertCountEquals(1)
    }

    @Test
    fun useSuggestedBufferSetsIt() {
        // Every trip took 30 minutes against a 20-minute quote, a ratio of 1.5, so the suggested
        // buffer is +50%.
        rule.onNodeWithText("Use +50%").performClick()
        assertEquals(50.0, Store.settings.value.timeBufferPercent, 0.0)
    }

    @Test
    fun recommendationsFromOwnHistoryAndUseSetsTheSetting() {
        rule.onNodeWithText("Recommendations").performScrollTo().performClick()
        rule.onNodeWithText("From your own 3 finished rides", substring = true).assertIsDisplayed()
        rule.onNodeWithText("Real jobs take 1.50× the ride app's time at this time of day.").assertIsDisplayed()
        // The same +50% is offered on the Recommendations page and saves the same setting.
        rule.onNodeWithText("Use +50%").performScrollTo().performClick()
        assertEquals(50.0, Store.settings.value.timeBufferPercent, 0.0)
        // The back link returns to the main Insights page; its Your week heading shows the switch
        // has happened.
        rule.onNodeWithText("‹  Back to Insights").performScrollTo().performClick()
        rule.onNodeWithText("Your week").assertIsDisplayed()
    }
}
