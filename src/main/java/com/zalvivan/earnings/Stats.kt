/*
 * Summary statistics over doubles; every function returns 0.0 for an empty list.
 */
package com.zalvivan.earnings

import kotlin.math.min

object Stats {
    fun mean(v: List<Double>): Double =
        if (v.isEmpty()) 0.0 else v.sum() / v.size

    // Linear interpolation between the two nearest ranks of the sorted values.
    fun percentile(v: List<Double>, p: Double): Double {
        if (v.isEmpty()) return 0.0
        val s = v.sorted()
        // p=0.9 over five values gives idx 3.6, so the result is s[3] plus 0.6 of the gap to s[4].
        val idx = p.coerceIn(0.0, 1.0) * (s.size - 1)
        val lo = idx.toInt()
        val hi = min(lo + 1, s.size - 1)
        val w = idx - lo
        return s[lo] + (s[hi] - s[lo]) * w
    }

    fun median(v: List<Double>): Double = percentile(v, 0.5)
}
