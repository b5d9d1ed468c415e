/*
 * Unit tests for Recommendations.compute over hand-built taken trips, timed in London time. trip
 * sets the quoted and actual minutes, so actual divided by quoted is the job factor being tested.
 * The tests check sample thresholds and outlier removal within the morning period. They then check
 * per-online-hour rate, per-mile floor, gap minutes, buffer rounding and best blocks over one
 * shift.
 */
package com.zalvivan.earnings

import java.time.LocalDate
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class RecommendationsTest {
    /** Monday 14 December 2026 in London, [h] hours after midnight. */
    private fun at(h: Double) = LocalDate.of(2026, 12, 14).atStartOfDay(ZoneId.of("Europe/London")).toInstant().toEpochMilli() + (h * 3_600_000).toLong()

    private fun trip(h: Double, fare: Double, quoted: Double, actual: Double, miles: Double? = null, estimated: Boolean? = null) = JobRecord(
        date = at(h), fare = fare, minutes = quoted, miles = miles, outcome = "taken",
        acceptedAt = at(h), completedAt = at(h) + (actual * 60_000).toLong(), timingEstimated = estimated,
    )

    @Test
    fun figuresNeedEnoughSamplesAndOutliersAreDropped() {
        val two = listOf(trip(7.0, 10.0, 20.0, 30.0), trip(8.0, 10.0, 20.0, 30.0))
        // Two morning trips give no jobFactor.
        assertNull(Recommendations.compute(two, emptyList()).byPeriod["morning"]!!.jobFactor)
        // This adds trips at 1.2×, 6.5× and an estimated 0.5× to the two 1.5× trips.
        val jobs = two + trip(9.0, 10.0, 20.0, 24.0) + trip(9.5, 10.0, 20.0, 130.0) + trip(9.7, 10.0, 20.0, 10.0, estimated = true)
        val morning = Recommendations.compute(jobs, emptyList()).byPeriod.getValue("morning")
        assertEquals(3, morning.trips)                     // 6.5× and estimated timings left out
        // The kept factors are 1.5, 1.5 and 1.2, and the result is the middle one, 1.5. Their mean
        // would be 1.4.
        assertEquals(1.5, morning.jobFactor!!, 1e-9)
        assertEquals(3, morning.gaps)                      // 30, 30, 6; the overlap left out
        // Gaps of 30, 30 and 6 give 30.
        assertEquals(30.0, morning.gapMinutes!!, 1e-9)
        assertNull(morning.perOnlineHour)                  // no shifts
    }

    @Test
    fun perHourAndPerMileFloorsOverShiftTime() {
        // Six £12 trips every half hour from 6:00 cover 4 to 9 miles, plus a £2 trip at 9:30.
        val jobs = (0 until 6).map { trip(6.0 + it * 0.5, 12.0, 20.0, 20.0, miles = 4.0 + it) } +
            trip(9.5, 2.0, 20.0, 20.0, miles = 1.0)
        val r = Recommendations.compute(jobs, listOf(ShiftRecord(start = at(6.0), end = at(10.0))))
        val morning = r.byPeriod.getValue("morning")
        // £74 over the 4-hour shift is £18.50 per online hour.
        assertEquals(74.0 / 4, morning.perOnlineHour!!, 1e-9)
        // The £2 trip earns £6/hr and is left out. The six £12 trips earn 12/9 up to 12/4 £/mi,
        // and the tenth percentile falls halfway between the two lowest.
        assertEquals(12.0 / 9 + (12.0 / 8 - 12.0 / 9) * 0.5, morning.perMileFloor!!, 1e-9)   // tenth percentile of the £18.50/hr+ jobs
        // Each 20-minute trip leaves 10 minutes before the next, with 40 before the 9:30 trip, so
        // the middle gap is 10.
        assertEquals(10.0, morning.gapMinutes!!, 1e-9)                  // 10, 10, 10, 10, 10, 40
        // A factor of 1.52 gives 50, not 52.
        assertEquals(50.0, r.buffer(PeriodFigures("x", jobFactor = 1.52))!!, 0.0)
        assertEquals(listOf("Mon 6am–8am", "Mon 8am–10am"), r.bestBlocks.map { it.label })
    }
}
