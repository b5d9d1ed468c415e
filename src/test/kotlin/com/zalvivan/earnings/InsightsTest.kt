/*
 * Unit tests for Insights, built directly from JobRecord and ShiftRecord lists without the app
 * running. The at helper turns hours after a fixed Monday midnight in Insights.zone into epoch
 * millis, so hour 24.5 falls on Tuesday. The offer helper sets the fare so that the quoted minutes
 * earn exactly perHour, and marks the job taken with accept and finish times only when an actual
 * duration is given. The tests cover verdict bands for one weekday-hour cell, merging hours into
 * blocks, the smart minimum with its fallbacks, measured buffers, and a shift split across
 * midnight.
 */
package com.zalvivan.earnings

import com.zalvivan.earnings.Insights.Verdict
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class InsightsTest {
    /** Monday 14 December 2026, [h] hours after midnight (may run into later days). */
    private fun at(h: Double) = LocalDate.of(2026, 12, 14).atStartOfDay(Insights.zone).toInstant().toEpochMilli() + (h * 3_600_000).toLong()

    /** An offer paying [perHour] £/hr (no buffer); quoted [quoted] min, taking [actual] min when given. */
    private fun offer(h: Double, perHour: Double, quoted: Double = 60.0, actual: Double? = null) = JobRecord(
        date = at(h), fare = perHour * quoted / 60, minutes = quoted,
        outcome = actual?.let { "taken" }, acceptedAt = actual?.let { at(h) },
        completedAt = actual?.let { at(h) + (it * 60_000).toLong() },
    )

    private fun ins(jobs: List<JobRecord>, shifts: List<ShiftRecord> = emptyList()) = Insights(jobs, shifts, 0.0)

    @Test
    fun verdictBands() {
        fun verdict(rates: List<Double>, shifts: List<ShiftRecord> = emptyList()) =
            ins(rates.map { offer(9.5, it) }, shifts).let { it.verdict(it.cell(0, 9), 20.0) }
        // Three offers, each at or above £20/hr, give WORK.
        assertEquals(Verdict.WORK, verdict(listOf(20.0, 22.0, 30.0)))
        // Start hours 9, 177 and 345 are 9am on that Monday and on the Mondays one and two weeks
        // later. Each shift lasts an hour, so the cell has 3 online hours for its 3 offers.
        val quiet = listOf(9.0, 177.0, 345.0).map { ShiftRecord(start = at(it), end = at(it + 1)) }   // 3 offers in 3 online hours
        // The same rates drop to MAYBE once the cell has only one offer per online hour.
        assertEquals(Verdict.MAYBE, verdict(listOf(20.0, 22.0, 30.0), quiet))
        assertEquals(Verdict.MAYBE, verdict(listOf(18.0, 18.0, 30.0)))
        // With a £20 minimum, 18 still gives MAYBE and 17.9 gives STAY_HOME, so that band edge
        // lies between them.
        assertEquals(Verdict.STAY_HOME, verdict(listOf(17.9, 17.9, 30.0)))
        // Two offers are too few for a verdict.
        assertEquals(Verdict.UNKNOWN, verdict(listOf(30.0, 30.0)))
    }

    @Test
    fun blocksMergeAdjacentHoursWithTheSameVerdict() {
        // Hours 9 and 10 get three £25/hr offers each, and hour 11 gets three £5/hr offers.
        val jobs = listOf(9.1, 9.2, 9.3, 10.1, 10.2, 10.3).map { offer(it, 25.0) } + listOf(11.1, 11.2, 11.3).map { offer(it, 5.0) }
        val blocks = ins(jobs).blocks(0, 20.0)
        // The blocks cover hours 0 to 24 with exclusive ends. The empty hours on either side
        // become UNKNOWN blocks.
        assertEquals(
            listOf(Triple(0, 9, Verdict.UNKNOWN), Triple(9, 11, Verdict.WORK), Triple(11, 12, Verdict.STAY_HOME), Triple(12, 24, Verdict.UNKNOWN)),
            blocks.map { Triple(it.start, it.end, it.verdict) },
        )
        // The merged 9-to-11 block sums the offers of both hours, 3 + 3.
        assertEquals(6, blocks[1].offers)
        assertEquals("9am–11am", blocks[1].label)
    }

    @Test
    fun smartMinimumFromTheHourThenItsNeighboursThenTheFallback() {
        val hour = (1..6).map { offer(9.5, 10.0 + it) }                       // 11..16 £/hr, Monday 9am
        // For rates 11 to 16, the 60th percentile sits at index 3 of 0 to 5, which is exactly 14.
        assertEquals(14.0, ins(hour).smartMinimum(at(9.0), 0.4, 12.0).first, 0.0)   // 60th percentile 14, to the 0.50
        // Offsets of 24k + 8.5 put one offer at 8:30 on each of the eight following days, so the
        // 9am Monday cell is empty and the neighbouring hours are used.
        val around = (1..8).map { offer(24.0 * it + 8.5, 20.0 + it) }          // 21..28 £/hr, 8am on other days
        val (v, note) = ins(around).smartMinimum(at(9.0), 0.5, 12.0)
        // 21 to 28 at 0.5 gives 24.5, the midpoint of 24 and 25.
        assertEquals(24.5, v, 0.0)
        assertEquals("Smart min £24.50 · around 9am", note)
        // With seven of those offers, the given £12 comes back with the not-enough-data note.
        assertEquals(12.0 to "Your min £12.00 (not enough data yet)", ins(around.take(7)).smartMinimum(at(9.0), 0.5, 12.0))
    }

    @Test
    fun timingDropsOutliersAndMeasuredBufferFallsBackToAllTrips() {
        // Morning trips take 1.5 times their quote and evening trips 1.1 times.
        val morning = listOf(6.5, 7.0, 7.5).map { offer(it, 20.0, quoted = 20.0, actual = 30.0) }
        val evening = listOf(16.5, 17.0, 17.5).map { offer(it, 20.0, quoted = 20.0, actual = 22.0) }
        val outlier = offer(18.0, 20.0, quoted = 20.0, actual = 120.0)           // 6× the quote
        val i = ins(morning + evening + outlier)
        // The 6× trip is left out, leaving the six others.
        assertEquals(6, i.wholeTiming!!.trips)
        // 8am uses the Morning group's 30 against 20 minutes, which is +50%.
        assertEquals(50.0 to "+50% buffer · Morning", i.measuredBuffer(at(8.0)))
        // At 17:00 the evening trips give 22/20, +10%, compared within a tolerance because it is a
        // floating-point result.
        assertEquals(10.0, i.measuredBuffer(at(17.0))!!.first, 1e-9)
        // Noon has no trips of its own, so all six kept trips are used: (1.5 + 1.1) / 2 = 1.3,
        // giving +30%.
        assertEquals(30.0 to "+30% buffer · all trips", i.measuredBuffer(at(12.0)))
        // Two morning trips alone give null.
        assertNull(ins(morning.take(2)).measuredBuffer(at(8.0)))
    }

    @Test
    fun aShiftAcrossMidnightIsCreditedToBothDays() {
        // The shift runs from 23:30 Monday to 00:30 Tuesday.
        val i = ins(emptyList(), listOf(ShiftRecord(start = at(23.5), end = at(24.5))))
        // Half an hour is credited to Monday's 23:00 cell and half to Tuesday's 00:00 cell.
        assertEquals(0.5, i.cell(0, 23).onlineHours, 1e-9)
        assertEquals(0.5, i.cell(1, 0).onlineHours, 1e-9)
        // The day-less cell for hour 0 also reports the half hour.
        assertEquals(0.5, i.cell(null, 0).onlineHours, 1e-9)
    }
}
