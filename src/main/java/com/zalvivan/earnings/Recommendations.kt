package com.zalvivan.earnings

import java.time.Instant
import java.time.ZoneId

/**
 * Turns the driver's own history into recommendations:
 *  • jobFactor — median(actualMinutes / estimatedMinutes), per period;
 *  • waitMinutes — typical minutes waiting for the customer;
 *  • buffer — the extra time to allow, as a percentage from jobFactor,
 *    rounded to the nearest 5;
 *  • gapMinutes, perOnlineHour, jobHourly, perMile, perMileFloor;
 *  • blocks — two-hour blocks of the week with £/online-hour, and the
 *    best of them.
 *
 * Only reliable data feeds in: estimated timings are excluded, outliers
 * outside 0.25×–5× are dropped, and figures with too few samples are
 * left null.
 */
class Recommendations(
    /** Highest driver count across the pool's periods; null without pool data. */
    val allDrivers: Int?,
    val rides: Int,
    val byPeriod: Map<String, PeriodFigures>,
    val blocks: List<Block>
) {
    data class Block(val index: Int, val perOnlineHour: Double, val hours: Double) {
        val label: String get() {
            val day = Insights.dayNames[index / 12]
            val start = index % 12 * 2
            fun hl(h: Int) = (h % 24).let { if (it == 0) "12am" else if (it < 12) "${it}am" else if (it == 12) "12pm" else "${it - 12}pm" }
            return "$day ${hl(start)}\u2013${hl(start + 2)}"
        }
    }

    fun figures(at: Long = System.currentTimeMillis()): PeriodFigures? =
        byPeriod[periodId(hour(at))] ?: byPeriod["all"]

    /** Extra time to allow, as a percentage rounded to the nearest 5, from jobFactor. */
    fun buffer(f: PeriodFigures?): Double? =
        f?.jobFactor?.let { kotlin.math.max(0.0, Math.round(((it - 1) * 100) / 5) * 5.0) }

    val bestBlocks: List<Block>
        get() = blocks.filter { it.hours >= 2 }.sortedByDescending { it.perOnlineHour }.take(6)

    companion object {
        private val zone: ZoneId = ZoneId.of("Europe/London")
        val periods: List<Pair<String, String>> = listOf(
            "morning" to "Morning 6\u201310am",
            "day" to "Daytime 10am\u20134pm",
            "evening" to "Evening 4\u20138pm",
            "night" to "Night 8pm\u20136am",
            "all" to "All times"
        )

        fun hour(ms: Long): Int = Instant.ofEpochMilli(ms).atZone(zone).hour

        fun periodId(h: Int): String = when {
            h in 6..9 -> "morning"
            h in 10..15 -> "day"
            h in 16..19 -> "evening"
            else -> "night"
        }

        /**
         * Figures from this device's own history compute(), then — if pool
         * averages have arrived and at least 3 drivers are reported for some
         * period — the pool's periods replace the device's own for the same
         * period, and allDrivers becomes that peer count (null below that).
         */
        fun current(): Recommendations {
            val base = compute(Store.jobs.value, Store.shifts.value)
            val pool = PoolSync.averages.value
            val peers = pool?.periods?.maxOfOrNull { it.drivers } ?: 0
            if (pool == null || peers < 3) return base
            val merged = (base.byPeriod + pool.periods.associateBy { it.period })
            // Build the weekly blocks from the pool's slots; the device's own
            // blocks are kept only when the pool has none.
            val heatE = DoubleArray(84)
            val heatH = DoubleArray(84)
            for (s in pool.slots) {
                if (s.day !in 0..6 || s.hour !in 0..23) continue
                val bi = s.day * 12 + s.hour / 2
                heatE[bi] += s.perOnlineHour * s.onlineHours
                heatH[bi] += s.onlineHours
            }
            val poolBlocks = (0 until 84).mapNotNull { i ->
                if (heatH[i] > 0) Block(i, heatE[i] / heatH[i], heatH[i]) else null
            }
            val mergedBlocks = poolBlocks.ifEmpty { base.blocks }
            return Recommendations(peers, base.rides, merged, mergedBlocks)
        }

        private fun block(ms: Long): Int {
            val z = Instant.ofEpochMilli(ms).atZone(zone)
            return (z.dayOfWeek.value - 1) * 12 + z.hour / 2
        }

        private fun ids(ms: Long): List<String> = listOf(periodId(hour(ms)), "all")

        private class Accumulator {
            var earned = 0.0
            var hours = 0.0
            val factors = mutableListOf<Double>()
            val waits = mutableListOf<Double>()
            val gaps = mutableListOf<Double>()
            // £/hour, £/mile
            val jobs = mutableListOf<Pair<Double, Double?>>()
        }

        fun compute(jobs: List<JobRecord>, shifts: List<ShiftRecord>): Recommendations {
            val acc = mutableMapOf<String, Accumulator>()
            fun at(id: String) = acc.getOrPut(id) { Accumulator() }

            val taken = jobs.filter { it.wasTaken && it.acceptedAt != null && it.completedAt != null }
                .sortedBy { it.acceptedAt }

            for (j in taken) {
                if (j.timingEstimated == true || j.minutes <= 0) continue  // only reliable timings
                val actual = j.actualMinutes ?: continue
                val factor = actual / j.minutes
                if (factor !in 0.25..5.0) continue             // outlier guard
                for (id in ids(j.acceptedAt!!)) {
                    val a = at(id)
                    a.factors.add(factor)
                    // Sanity cap at 30 min.
                    j.actualWaitMinutes?.takeIf { it in 0.0..30.0 }?.let { a.waits.add(it) }
                    val perHour = j.fare / (actual / 60)
                    val perMile = j.miles?.takeIf { it > 0 }?.let { j.fare / it }
                    a.jobs.add(perHour to perMile)
                }
            }

            for ((prev, next) in taken.zipWithNext()) {
                val gap = (next.acceptedAt!! - prev.completedAt!!) / 60000.0
                if (gap in 0.0..90.0) for (id in ids(prev.completedAt!!)) at(id).gaps.add(gap)
            }

            val shiftOnline = DoubleArray(84)
            for (s in shifts) {
                val end = s.end ?: continue
                if (end <= s.start || end - s.start > 1000L * 60 * 60 * 24) continue
                var t = s.start
                while (t < end) {
                    val boundary = minOf((t / 3_600_000L + 1) * 3_600_000L, end)
                    val h = (boundary - t) / 3_600_000.0
                    // Apportion by the clock-time block this slice actually
                    // occurred in, not the shift-start block.
                    shiftOnline[block(t)] += h
                    for (id in ids(t)) at(id).hours += h
                    t = boundary
                }
            }

            // £/online-hour counts all online time, including waiting.
            val apportioned = DoubleArray(84)
            for (j in taken) {
                apportioned[block(j.acceptedAt!!)] += j.fare
                for (id in ids(j.acceptedAt!!)) at(id).earned += j.fare
            }

            val byPeriod = acc.mapValues { (periodId, a) ->
                val perHour = if (a.hours >= 2) a.earned / a.hours else null
                // The 10th-percentile £/mile only counts jobs that paid at
                // least the period's £/hour.
                val perMiles = a.jobs.mapNotNull { it.second }
                val wellPaidPerMiles = if (perHour != null) {
                    a.jobs.filter { it.first >= perHour }.mapNotNull { it.second }
                } else emptyList()
                PeriodFigures(
                    period = periodId,
                    jobFactor = if (a.factors.size >= 3) Stats.median(a.factors) else null,
                    waitMinutes = if (a.waits.size >= 3) Stats.median(a.waits) else null,
                    gapMinutes = if (a.gaps.size >= 3) Stats.median(a.gaps) else null,
                    perOnlineHour = perHour,
                    jobHourly = if (a.jobs.size >= 3) Stats.median(a.jobs.map { it.first }) else null,
                    perMile = if (perMiles.size >= 3) Stats.median(perMiles) else null,
                    perMileFloor = if (wellPaidPerMiles.size >= 5) Stats.percentile(wellPaidPerMiles, 0.10) else null,
                    trips = a.factors.size,
                    gaps = a.gaps.size,
                    drivers = 1
                )
            }

            val heatmap = (0 until 84).mapNotNull { i ->
                if (shiftOnline[i] > 0) Block(i, apportioned[i] / shiftOnline[i], shiftOnline[i]) else null
            }
            return Recommendations(null, taken.size, byPeriod, heatmap)
        }
    }
}
