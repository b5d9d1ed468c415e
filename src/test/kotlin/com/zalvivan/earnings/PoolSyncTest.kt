/*
 * UI and sync tests for sharing trip timings between drivers through a PoolServer on the local
 * port. Each share call clears the store, points settings at the server under one driver id, and
 * records three taken trips that each take factor times their 20-minute quote. It then waits for
 * one PoolSync run. Teardown stops the server and resets PoolSync's private _averages flow, so
 * pooled figures do not carry into the next test. Both tests then compare the Recommendations page
 * with three drivers against two.
 */
package com.zalvivan.earnings

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.zalvivan.earnings.stubs.PoolServer
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Drivers share through the pool server stand-in; Recommendations pools from three drivers on. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class PoolSyncTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    /**
     * JUnit 4 makes a new instance of the class for each test, so each test starts its own server.
     */
    private val server = PoolServer().start()

    @After
    fun stop() {
        server.stop()
        @Suppress("UNCHECKED_CAST")
        (PoolSync::class.java.getDeclaredField("_averages").apply { isAccessible = true }.get(null)
            as MutableStateFlow<PoolAverages?>).value = null
    }

    /** [driver] shares three taken trips, each taking [factor] times the quoted 20 minutes. */
    private fun share(driver: String, factor: Double) {
        Store.clearJobs()
        // Each call switches driverId, so the server receives each set of trips under a different
        // driver.
        Store.updateSettings { it.copy(shareData = true, poolServer = "http://127.0.0.1:${server.port}", driverId = driver) }
        val now = System.currentTimeMillis()
        for (i in 1..3) {
            val details = OfferParser.CardDetails(pickupAddress = "1 Mill Lane, Leeds LS1 4AB", pickupArea = "LS1")
            val id = Store.recordOffer(10.0 + i, 20.0, 5.0, false, details, now - i * 1000L)
            // Trip length is 20 × factor minutes: 24, 30 or 40 for factors 1.2, 1.5 and 2.0.
            Store.updateJob(id) { it.copy(outcome = "taken", acceptedAt = it.date, completedAt = it.date + (20 * factor * 60_000).toLong()) }
        }
        // run returns a non-null job here, and joining it makes the sync finish before anything is
        // asserted.
        runBlocking { PoolSync.run()!!.join() }
    }

    private fun openRecommendations() {
        rule.onAllNodesWithText("Insights").onLast().performClick()
        rule.onNodeWithText("Recommendations").performScrollTo().performClick()
    }

    @Test
    fun threeDriversGiveThePooledFiguresWithoutAddresses() {
        share("a", 1.2)
        share("b", 1.5)
        share("c", 2.0)
        assertEquals("Synced · 3 drivers share", PoolSync.status.value)
        assertEquals(9, PoolSync.jobs.value.size)
        // The pooled jobs keep pickupArea but none carries a pickupAddress.
        assertNull(PoolSync.jobs.value.firstNotNullOfOrNull { it.pickupAddress })
        assertEquals("LS1", PoolSync.jobs.value.first().pickupArea)
        openRecommendations()
        rule.onNodeWithText("From 3 drivers'", substring = true).assertIsDisplayed()
        // With three drivers, the pooled factor is 1.50×, the middle one of 1.2, 1.5 and 2.0.
        rule.onNodeWithText("Real jobs take 1.50× the ride app's time at this time of day.").assertIsDisplayed()
    }

    @Test
    fun twoDriversKeepTheDriversOwnFigures() {
        share("a", 1.2)
        share("c", 2.0)
        // Each share clears the store, so only driver c's own trips are left.
        assertEquals("Synced · 2 drivers share", PoolSync.status.value)
        openRecommendations()
        rule.onNodeWithText("From your own 3 finished rides", substring = true).assertIsDisplayed()
        // With two sharing drivers the page uses the driver's own trips, driver c's 2.0×.
        rule.onNodeWithText("Real jobs take 2.00× the ride app's time at this time of day.").assertIsDisplayed()
    }
}
