/*
 * Checks that Start shift depends on PlayBilling.active: unsubscribed, it opens a paywall that can
 * be dismissed without side effects, and subscribed, it starts and ends a real shift in Store.
 * Both tests share the PlayBilling and Store singletons, so any flag a test sets must be reset
 * afterwards.
 */
package com.zalvivan.earnings

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ShiftTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * PlayBilling.active lives outside the activity rule, so without this reset a subscribed state
     * would leak into the next test.
     */
    @After
    fun unpaid() {
        PlayBilling.active.value = false
    }

    @Test
    fun unsubscribedStartShiftOpensThePaywallAndNotNowStartsNothing() {
        rule.onNodeWithText("Start shift").performClick()
        // No Play billing service answers under Robolectric, so the trial button ends in the error
        // message checked next, with Restore purchases still offered.
        rule.onNodeWithText("Start my 3 free days").performScrollTo().performClick()
        rule.onNodeWithText("Google Play isn't answering. Try again in a minute.").performScrollTo().assertIsDisplayed()
        rule.onNodeWithText("Restore purchases").performScrollTo().assertIsDisplayed()
        rule.onNodeWithText("Not now").performScrollTo().performClick()
        rule.onNodeWithText("Start shift").assertIsDisplayed()
        // Dismissing with Not now must leave both the shift flag and the shift list untouched.
        assertFalse(Store.settings.value.shiftActive)
        assertTrue(Store.shifts.value.isEmpty())
    }

    @Test
    fun subscribedStartsAndEndsAShift() {
        rule.onNodeWithText("Start shift").performClick()
        // Setting the flag directly takes the place of a purchase.
        PlayBilling.active.value = true            // the paywall closes itself
        // With the subscription active, the same button now starts the shift instead of opening
        // the paywall.
        rule.onNodeWithText("Start shift").performClick()
        assertTrue(Store.settings.value.shiftActive)
        assertEquals(1, Store.shifts.value.size)
        rule.onNodeWithText("End shift").performClick()
        assertFalse(Store.settings.value.shiftActive)
        assertTrue(Store.shifts.value.isEmpty())   // under a minute: dropped
    }
}
