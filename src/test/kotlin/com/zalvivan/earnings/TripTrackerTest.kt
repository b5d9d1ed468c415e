/*
 * Feeds TripTracker one screen line per scan with a timestamp and records every event it reports,
 * paired with the offer id. The tests check that a stage counts only when two scans in a row
 * agree, how the phase moves from accepted through completed or cancelled, and when a pending
 * offer is passed or a trip is completed by timeout.
 */
package com.zalvivan.earnings

import com.zalvivan.earnings.TripTracker.Event
import org.junit.Assert.assertEquals
import org.junit.Test

class TripTrackerTest {
    private val events = mutableListOf<Pair<String, Event>>()
    private val tracker = TripTracker({ id, e -> events += id to e })

    private fun scan(text: String, at: Long) = tracker.process(listOf(OfferParser.Line(text, 0.2)), at)
    /**
     * Two scans 1 s apart confirm a stage, and the events carry the second scan's time, so a twice
     * at 1 000 reports 2 000.
     */
    private fun twice(text: String, at: Long) { scan(text, at); scan(text, at + 1_000) }

    @Test
    fun aStageCountsOnlyOnTwoScansInARow() {
        tracker.offerGone("o", 0, expired = false)
        scan("Picking up Sam", 1_000)
        // A differing screen breaks the run, so the scan at 3 000 starts counting again.
        scan("Map", 2_000)
        scan("Picking up Sam", 3_000)
        assertEquals(emptyList<Pair<String, Event>>(), events)
        scan("Picking up Sam", 4_000)
        // Acceptance is dated at offerGone time 0, not at 4 000 when it was confirmed.
        assertEquals(listOf("o" to Event.Accepted(0)), events)
        assertEquals(TripTracker.Phase.TO_PICKUP, tracker.phase)
    }

    @Test
    fun straightToOnTripAlsoReportsTheArrivalThenFinishes() {
        tracker.offerGone("o", 0, expired = false)
        // Skipping the pickup screen still reports Arrived and Started, both at 2 000.
        twice("Dropping off Sam", 1_000)
        // false marks a completion seen on screen, not estimated.
        twice("Rate rider", 600_000)
        assertEquals(
            listOf(Event.Accepted(0), Event.Arrived(2_000), Event.Started(2_000), Event.Completed(601_000, false)),
            events.map { it.second },
        )
    }

    @Test
    fun cancelBeforeTheStart() {
        tracker.offerGone("o", 0, expired = false)
        twice("Picking up Sam", 1_000)
        twice("Trip cancelled by rider", 5_000)
        assertEquals(Event.Cancelled(6_000), events.last().second)
        assertEquals(TripTracker.Phase.IDLE, tracker.phase)
    }

    @Test
    fun fifteenMinutesWithoutATripScreenCompletesAsEstimated() {
        tracker.offerGone("o", 0, expired = false)
        twice("Complete trip", 1_000)
        // Exactly 15 minutes after the trip screen was confirmed is not yet enough.
        scan("Map", 2_000 + 15 * 60_000)
        assertEquals(Event.Started(2_000), events.last().second)
        scan("Map", 2_001 + 15 * 60_000)
        // One millisecond later the trip completes, dated 2 000 when the trip screen was
        // confirmed, and flagged estimated.
        assertEquals("o" to Event.Completed(2_000, true), events.last())
    }

    @Test
    fun anOfferIsPassedAfter45sIdleOrOnALastingHomeScreen() {
        tracker.offerGone("a", 0, expired = false)
        // Exactly 45 s idle does not pass the offer, but 1 ms more does.
        scan("Map", 45_000)
        assertEquals(emptyList<Pair<String, Event>>(), events)
        scan("Map", 45_001)
        assertEquals(listOf("a" to Event.Passed), events)

        tracker.offerGone("b", 100_000, expired = false)
        twice("You're online", 101_000)
        // The online screen passes the offer at 113 000 but not at 112 000.
        scan("You're online", 112_000)
        assertEquals(1, events.size)
        scan("You're online", 113_000)
        assertEquals("b" to Event.Passed, events.last())

        // An expired offer is passed at once, with no scan needed.
        tracker.offerGone("c", 200_000, expired = true)
        assertEquals("c" to Event.Passed, events.last())
    }

    @Test
    fun aSecondOfferDuringATripIsTakenAtTheNextPickup() {
        tracker.offerGone("a", 0, expired = false)
        twice("Dropping off Sam", 1_000)
        tracker.offerGone("b", 5_000, expired = false)
        // A new pickup screen completes trip a as estimated at its last confirmed time, 2 000, and
        // accepts b at its offerGone time, 5 000.
        twice("Picking up Kim", 60_000)
        assertEquals(
            listOf("a" to Event.Completed(2_000, true), "b" to Event.Accepted(5_000)),
            events.takeLast(2),
        )
    }
}
