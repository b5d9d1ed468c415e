/*
 * UI tests for the Offers tab. Setup records three offers: one taken a minute ago, one passed an
 * hour ago, and one with no outcome ten days ago. It then opens the tab. The tests check the range
 * and outcome chips, opening and deleting an offer, that Today begins at local midnight in a zone
 * well ahead of UTC, and saving a percentile minimum from the picker.
 */
package com.zalvivan.earnings

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.time.LocalDate
import java.time.ZoneId
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class OffersScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Before
    fun history() {
        val now = System.currentTimeMillis()
        val d = OfferParser.CardDetails()
        val taken = Store.recordOffer(15.10, 20.0, 5.0, false, d, now - 60_000)
        Store.updateJob(taken) { it.copy(outcome = "taken") }
        val passed = Store.recordOffer(9.20, 25.0, 6.0, false, d, now - 3_600_000)
        Store.updateJob(passed) { it.copy(outcome = "passed") }
        Store.recordOffer(20.30, 30.0, 9.0, false, d, now - 10 * 86_400_000L)
        rule.onAllNodesWithText("Offers").onLast().performClick()
    }

    @Test
    fun chipsNarrowTheListAndAnOfferOpensAndIsDeleted() {
        // The default range shows only the two recent offers. 30 days brings in the ten-day-old
        // one.
        rule.onNodeWithText("2 offers").assertIsDisplayed()
        rule.onNodeWithText("30 days").performClick()
        rule.onNodeWithText("3 offers").assertIsDisplayed()
        rule.onAllNodesWithText("Taken")[0].performClick()
        rule.onNodeWithText("1 offer").assertIsDisplayed()
        // After Passed is clicked, the list still shows one offer, the passed £9.20.
        rule.onAllNodesWithText("Passed")[0].performClick()
        rule.onNodeWithText("£9.20").performClick()
        rule.onNodeWithText("Passed or let it expire").assertIsDisplayed()
        // Returning from the detail page keeps the chips as they were, still one offer.
        rule.onNodeWithText("‹ Offers").performClick()
        rule.onNodeWithText("1 offer").assertIsDisplayed()
        rule.onNodeWithText("£9.20").performClick()
        rule.onNodeWithText("Delete this offer").performClick()
        // Deleting the only offer shown leaves 0 under the same chips. The store keeps the other
        // two, in order.
        rule.onNodeWithText("0 offers").assertIsDisplayed()
        assertEquals(listOf(15.10, 20.30), Store.jobs.value.map { it.fare })
    }

    @Test
    fun todayStartsAtLocalMidnight() {
        val utc = TimeZone.getDefault()
        // The JVM default zone is switched to UTC+14 for this test only. finally restores it so
        // later tests keep the old zone.
        TimeZone.setDefault(TimeZone.getTimeZone("Pacific/Kiritimati"))
        try {
            // Local midnight today in that zone. Offers one minute on either side must fall on
            // opposite sides of Today.
            val midnight = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
            Store.recordOffer(11.11, 20.0, 5.0, false, OfferParser.CardDetails(), midnight + 60_000)
            Store.recordOffer(22.22, 20.0, 5.0, false, OfferParser.CardDetails(), midnight - 60_000)
            rule.onNodeWithText("Today").performClick()
            rule.onNodeWithText("£11.11").assertIsDisplayed()
            rule.onNodeWithText("£22.22").assertDoesNotExist()
        } finally {
            TimeZone.setDefault(utc)
        }
    }

    @Test
    fun minimumPickerSavesTheMinimum() {
        rule.onNodeWithText("Top 25%").performClick()
        rule.onNodeWithText("as my minimum", substring = true).performClick()
        // The expected value assumes a 20% buffer. 20 and 25 quoted minutes become 0.4 h and 0.5
        // h, so the rates are 15.10/0.4 and 9.20/0.5, and Top 25% is their 75th percentile. The
        // ten-day-old offer is outside the default range.
        assertEquals(Stats.percentile(listOf(15.10 / 0.4, 9.20 / 0.5), 0.75), Store.settings.value.minHourlyRate, 1e-9)
        rule.onNodeWithText("This is your minimum").assertIsDisplayed()
    }
}
