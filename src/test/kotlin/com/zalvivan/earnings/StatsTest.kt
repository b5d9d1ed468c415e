/*
 * Stats.percentile sorts its input and interpolates linearly between ranks; for 1 to 4 at 0.75 the
 * rank is 0.75 × 3 = 2.25, giving 3 + 0.25 × (4 − 3) = 3.25.
 */
package com.zalvivan.earnings

import org.junit.Assert.assertEquals
import org.junit.Test

class StatsTest {
    @Test
    fun percentileInterpolatesBetweenRanks() {
        val v = listOf(4.0, 1.0, 3.0, 2.0)
        assertEquals(2.5, Stats.percentile(v, 0.5), 1e-9)
        assertEquals(3.25, Stats.percentile(v, 0.75), 1e-9)
        // A fraction above 1 gives the largest value, and an empty list gives 0.
        assertEquals(4.0, Stats.percentile(v, 1.5), 1e-9)
        assertEquals(1.0, Stats.percentile(v, 0.0), 1e-9)
        assertEquals(7.0, Stats.percentile(listOf(7.0), 0.3), 1e-9)
        assertEquals(0.0, Stats.percentile(emptyList(), 0.5), 0.0)
    }
}
