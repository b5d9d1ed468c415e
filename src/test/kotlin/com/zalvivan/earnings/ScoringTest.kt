/*
 * Unit tests for Scoring.score, using base Settings of a £20/hr minimum, a 20% time buffer and
 * £1.25/mi. They check how the buffer stretches the quoted minutes and which thresholds decide
 * isWorthIt when the hourly check, the per-mile check or both are on. They also check how
 * minHourlyOverride takes the place of the hourly minimum.
 */
package com.zalvivan.earnings

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ScoringTest {
    private val s = Settings(minHourlyRate = 20.0, timeBufferPercent = 20.0, minPoundsPerMile = 1.25)

    @Test
    fun theBufferLengthensTheTime() {
        // 30 min plus 20% is 36 min. £12 over 36 min is £20/hr, and £12 over 10 mi is £1.20/mi.
        val score = Scoring.score(12.0, 30.0, 10.0, s)
        assertEquals(36.0, score.adjustedMinutes, 1e-9)
        assertEquals(20.0, score.hourlyRate, 1e-9)
        assertEquals(1.2, score.poundsPerMile!!, 1e-9)
    }

    @Test
    fun eachThresholdAndBoth() {
        assertTrue(Scoring.score(12.0, 30.0, 10.0, s).isWorthIt)
        // Exactly £20/hr passes and 20.01 fails, so meeting the minimum is enough.
        assertFalse(Scoring.score(12.0, 30.0, 10.0, s.copy(minHourlyRate = 20.01)).isWorthIt)
        val perMile = s.copy(useHourlyRate = false, usePoundsPerMile = true)
        assertFalse(Scoring.score(12.0, 30.0, 10.0, perMile).isWorthIt)
        // £1.20/mi fails the £1.25 minimum. £12.50 gives exactly 1.25 and passes even over 300
        // minutes, because the hourly check is off.
        assertTrue(Scoring.score(12.5, 300.0, 10.0, perMile).isWorthIt)
        assertTrue(Scoring.score(12.0, 30.0, null, perMile).isWorthIt)       // no miles read: no £/mi check
        // With the hourly check off, minHourlyRate is null.
        assertNull(Scoring.score(12.0, 30.0, 10.0, perMile).minHourlyRate)
        val both = s.copy(usePoundsPerMile = true)
        assertFalse(Scoring.score(12.0, 30.0, 10.0, both).isWorthIt)       // £/hr met, £/mi not
        assertTrue(Scoring.score(12.5, 30.0, 10.0, both).isWorthIt)
    }

    @Test
    fun theOverrideReplacesTheHourlyMinimum() {
        // An override of 25 fails a £20/hr trip even though the settings minimum is 20.
        val score = Scoring.score(12.0, 30.0, null, s, minHourlyOverride = 25.0)
        assertFalse(score.isWorthIt)
        assertEquals(25.0, score.minHourlyRate!!, 0.0)
        // An override of 15 passes the same trip despite a setting of 30.
        assertTrue(Scoring.score(12.0, 30.0, null, s.copy(minHourlyRate = 30.0), minHourlyOverride = 15.0).isWorthIt)
    }
}
