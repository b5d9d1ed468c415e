package com.zalvivan.earnings

import java.time.Instant
import java.time.ZoneId
import java.util.Locale
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Time-of-day, area and timing analysis, computed from the stored offer
 * history and shifts. The per-cell and per-group stats only use [counted]
 * offers (those not marked partial).
 */
class Insights(
    val all: List<JobRecord>,
    val shifts: List<ShiftRecord>,
    val buffer: Double,
) {
    /** Offers used for the per-cell and per-group stats: everything not partial. */
    val counted: List<JobRecord> = all.filter { !it.partial }

    private val online = onlineHours(shifts)

    /** Time-of-day periods (label to local clock hours) for the timing breakdown. */
    val timingPeriods: List<Pair<String, List<Int>>> = listOf(
        "Morning 6\u201310am" to (6..9).toList(),
        "Daytime 10am\u20134pm" to (10..15).toList(),
        "Evening 4\u20138pm" to (16..19).toList(),
        "Night 8pm\u20136am" to ((20..23) + (0..5)).toList(),
    )

    fun hourly(j: JobRecord) = j.hourlyRate(buffer)

    data class Cell(
        val day: Int?,                 // 0=Mon..6=Sun, or null = all-days rollup
        val hour: Int,
        val offers: List<JobRecord>,
        val onlineHours: Double,
    ) {
        val count get() = offers.size
        val taken get() = offers.count { it.wasTaken }
        /** Offers per hour spent online in this cell; null when you were
         *  online here for less than half an hour. */
        val offersPerOnlineHour: Double?
            get() = onlineHours.takeIf { it >= 0.5 }?.let { count / it }
    }

    /** Offers and online hours for one day-of-week × hour-of-day slot
     *  (day null = that hour across all days). */
    fun cell(day: Int?, hour: Int): Cell {
        val offers = counted.filter {
            hour(it.date) == hour && (day == null || day(it.date) == day)
        }
        val hours = if (day != null) online[day * 24 + hour] ?: 0.0
                    else (0..6).sumOf { online[it * 24 + hour] ?: 0.0 }
        return Cell(day, hour, offers, hours)
    }

    fun medianHourly(c: Cell): Double? =
        if (c.offers.isEmpty()) null else Stats.median(c.offers.map { hourly(it) })

    fun medianPPM(c: Cell): Double? =
        c.offers.mapNotNull { it.poundsPerMile }.let { if (it.isEmpty()) null else Stats.median(it) }

    /** Full 7-day × 24-hour map (Mon-first rows) for the heatmap view. */
    fun grid(): List<List<Cell>> =
        (0..6).map { d -> (0..23).map { h -> cell(d, h) } }

    enum class Verdict(val label: String) {
        WORK("Work"), MAYBE("Maybe"), STAY_HOME("Stay home"), UNKNOWN("Not enough data")
    }

    fun verdict(c: Cell, target: Double): Verdict {
        val med = medianHourly(c)
        if (c.count < MIN_OFFERS || med == null) return Verdict.UNKNOWN
        // A well-paying hour with few offers per online hour (under 1.5) is
        // only a MAYBE; with no online data the rate doesn't hold it back.
        val quiet = (c.offersPerOnlineHour ?: 99.0) < 1.5
        return when {
            med >= target && !quiet -> Verdict.WORK
            med >= 0.9 * target || med >= target -> Verdict.MAYBE
            else -> Verdict.STAY_HOME
        }
    }

    data class Block(
        val day: Int,
        val start: Int,        // inclusive hour
        val end: Int,          // exclusive hour
        val verdict: Verdict,
        val medianHourly: Double?,
        val offers: Int,
    ) { val label get() = "${hourLabel(start)}\u2013${hourLabel(end % 24)}" }

    /** Adjacent hours of one day with the same verdict merged into runs. */
    fun blocks(day: Int, target: Double): List<Block> {
        val out = mutableListOf<Block>()
        var start = 0
        var verdict: Verdict? = null
        var span = mutableListOf<Cell>()
        fun flush(end: Int) {
            val offers = span.flatMap { it.offers }
            verdict?.let { out.add(Block(day, start, end, it,
                if (offers.isEmpty()) null else Stats.median(offers.map { hourly(it) }), offers.size)) }
        }
        for (h in 0 until 24) {
            val c = cell(day, h)
            val v = verdict(c, target)
            if (v == verdict) span.add(c) else { flush(h); start = h; verdict = v; span = mutableListOf(c) }
        }
        flush(24)
        return out
    }

    /** Top (day, hour) cells by median £/hr — answers
     *  "which slots pay the most?" across days too, not just within a day. */
    fun bestHours(limit: Int = 6): List<Cell> =
        grid().flatten()
            .filter { it.count >= MIN_OFFERS }
            .sortedByDescending { medianHourly(it) ?: 0.0 }
            .take(limit)

    /** Suggested minimum for the slot containing [atMs]: the (1 − takeShare)
     *  percentile of that day-and-hour's £/hr, so roughly [takeShare] of its
     *  past offers clear it, rounded to the nearest 0.50. With too few offers
     *  there it uses the neighbouring hours across all days (±1h, wrapping
     *  midnight), and failing that returns [fallback]. */
    fun smartMinimum(atMs: Long, takeShare: Double, fallback: Double): Pair<Double, String> {
        val d = day(atMs); val h = hour(atMs)
        val share = takeShare.coerceIn(0.05, 0.95)
        fun nearestHalf(v: Double) = (v * 2).roundToInt() / 2.0          // nearest 0.50
        val bandPos = 1 - share

        val target = cell(d, h).offers.map { hourly(it) }
        if (target.size >= 6) {
            val v = nearestHalf(Stats.percentile(target, bandPos))
            return v to "Smart min £%.2f · %s %s".format(Locale.UK, v, dayNames[d], hourLabel(h))
        }

        val nbr = counted.filter {
            val dist = abs(hour(it.date) - h)
            dist <= 1 || dist == 23
        }.map { hourly(it) }
        if (nbr.size >= 8) {
            val v = nearestHalf(Stats.percentile(nbr, bandPos))
            return v to "Smart min £%.2f · around %s".format(Locale.UK, v, hourLabel(h))
        }

        return fallback to "Your min £%.2f (not enough data yet)".format(Locale.UK, fallback)
    }

    // ── Timing accuracy: quoted vs actual trip times ─────────────────────

    /** Taken offers with a recorded actual duration. */
    val completedTrips: List<JobRecord>
        get() = all.filter { it.wasTaken && it.actualMinutes != null }

    /** Offers marked as taken, whether or not an actual time was recorded. */
    val takenCount: Int get() = all.count { it.wasTaken }

    /** Offers explicitly marked as passed up. */
    val passedCount: Int get() = all.count { it.outcome == "passed" }

    /** Offers that have any outcome recorded. */
    val trackedOutcomes: Int get() = all.count { it.outcome != null }

    /** Taken trips to trust for timing stats: a measured (not estimated)
     *  actual time and a positive quoted time. */
    val timedTrips: List<JobRecord>
        get() = all.filter {
            it.wasTaken && it.timingEstimated != true &&
                it.actualMinutes != null && it.minutes > 0
        }

    /** Timing accuracy over one set of quoted/actual pairs. [bufferPct] is the
     *  median amount by which the quote understates reality, as a % of the
     *  quote; [shortPct] is the same as a % of the actual time;
     *  [safeBufferPct] is the 75th percentile of the understatement. */
    data class TimingStats(
        val trips: Int,
        val quoted: Double,
        val real: Double,
        val shortPct: Double,
        val bufferPct: Double,
        val safeBufferPct: Double,
    )

    /** Pairs with a non-positive time, or an actual/quoted ratio outside
     *  0.25–5, are dropped as outliers; null when none remain. */
    fun timing(trips: List<JobRecord>,
               quoted: (JobRecord) -> Double?,
               real: (JobRecord) -> Double?): TimingStats? {
        val pairs = trips.mapNotNull { t ->
            val q = quoted(t) ?: return@mapNotNull null
            val r = real(t) ?: return@mapNotNull null
            if (q <= 0 || r <= 0 || r / q !in 0.25..5.0) return@mapNotNull null
            q to r
        }
        if (pairs.isEmpty()) return null
        val undershoot = pairs.map { (q, r) -> (r - q) / q * 100 }
        val shortPct = pairs.map { (q, r) -> (r - q) / r * 100 }
        return TimingStats(
            trips = pairs.size,
            quoted = Stats.median(pairs.map { it.first }),
            real = Stats.median(pairs.map { it.second }),
            shortPct = Stats.median(shortPct),
            bufferPct = Stats.median(undershoot),
            safeBufferPct = Stats.percentile(undershoot, 0.75),
        )
    }

    /** Whole trip: quoted [JobRecord.minutes] vs actual [JobRecord.actualMinutes]. */
    val wholeTiming: TimingStats? get() = timing(timedTrips, { it.minutes }, { it.actualMinutes })
    /** Drive-to-pickup leg: quoted [JobRecord.pickupMinutes] vs actual
     *  [JobRecord.actualDriveToPickupMinutes]. */
    val driveTiming: TimingStats? get() = timing(timedTrips, { it.pickupMinutes }, { it.actualDriveToPickupMinutes })
    /** Trip leg: quoted [JobRecord.tripMinutes] vs actual pickup→dropoff
     *  [JobRecord.actualTripMinutes]. */
    val tripTiming: TimingStats? get() = timing(timedTrips, { it.tripMinutes }, { it.actualTripMinutes })

    /** Median actual wait at pickup over timed trips. */
    val medianWait: Double? get() =
        timedTrips.mapNotNull { it.actualWaitMinutes }
            .let { if (it.isEmpty()) null else Stats.median(it) }

    /** Whole-trip timing over only the timed trips passing [keep]. */
    private fun wholeTimingWhere(keep: (JobRecord) -> Boolean): TimingStats? =
        timing(timedTrips.filter(keep), { it.minutes }, { it.actualMinutes })

    /** Whole-trip timing accuracy split by the [timingPeriods] (4 periods
     *  covering all 24 hours) plus weekdays vs weekends; null where a
     *  bucket has no timed trips. */
    fun timingByPeriod(): List<Pair<String, TimingStats?>> =
        timingPeriods.map { (label, hours) ->
            label to wholeTimingWhere { hour(it.date) in hours }
        } + listOf(
            "Weekdays" to wholeTimingWhere { day(it.date) < 5 },
            "Weekends" to wholeTimingWhere { day(it.date) >= 5 },
        )

    /** Measured buffer for a trip at [atMs]: the median past understatement
     *  in its time-of-day period once that period has at least [MIN_TIMED]
     *  timed trips, else the all-trips figure, else null. Negative values
     *  clamp to 0. Returns a label for display alongside the value. */
    fun measuredBuffer(atMs: Long): Pair<Double, String>? {
        val h = hour(atMs)
        val period = timingPeriods.firstOrNull { h in it.second }
        if (period != null) {
            val (label, hours) = period
            val stats = wholeTimingWhere { hour(it.date) in hours }
            if (stats != null && stats.trips >= MIN_TIMED) {
                return max(stats.bufferPct, 0.0) to
                    "+${max(stats.bufferPct, 0.0).roundToInt()}% buffer · ${label.substringBefore(' ')}"
            }
        }
        wholeTiming?.takeIf { it.trips >= MIN_TIMED }?.let {
            return max(it.bufferPct, 0.0) to
                "+${max(it.bufferPct, 0.0).roundToInt()}% buffer · all trips"
        }
        return null
    }

    /** Multiplier to scale a raw quote by when there are at least
     *  [MIN_TIMED] timed trips — null when there isn't enough data yet. */
    val quoteRatio: Double?
        get() = wholeTiming?.takeIf { it.trips >= MIN_TIMED }
            ?.let { 1 + it.bufferPct / 100 }

    /** Measured buffer % from the median whole-trip understatement, clamped
     *  to 0–100; null until there are at least [MIN_TIMED] timed trips. */
    val suggestedBuffer: Double?
        get() = wholeTiming?.takeIf { it.trips >= MIN_TIMED }
            ?.let { min(max(it.bufferPct, 0.0), 100.0) }

    /** Fare from completed trips per hour of shift time, both counted from the
     *  first offer with a recorded outcome. Null until there is at least an
     *  hour of shift time. */
    val earningsPerOnlineHour: Double?
        get() {
            val anchor = all.firstOrNull { it.outcome != null }?.date ?: return null
            val hrs = shifts.filter { (it.end ?: System.currentTimeMillis()) > anchor }
                .sumOf { (it.end ?: System.currentTimeMillis()) - max(it.start, anchor) } / 3_600_000.0
            if (hrs < 1.0) return null
            // Same anchor as the hours.
            val earned = completedTrips.filter { it.date >= anchor }.sumOf { it.fare }
            return earned / hrs
        }

    // ── Pickup areas / products ─────────────────────────────────────────
    data class Group(val name: String, val offers: Int, val medianHourly: Double, val medianPPM: Double?)

    private fun groups(key: (JobRecord) -> String?, minCount: Int) =
        counted.mapNotNull { j -> key(j)?.let { it to j } }
            .groupBy({ it.first }, { it.second })
            .filter { it.value.size >= minCount }
            .map { (name, offers) ->
                Group(name, offers.size,
                    Stats.median(offers.map { hourly(it) }),
                    offers.mapNotNull { it.poundsPerMile }.let { if (it.isEmpty()) null else Stats.median(it) })
            }
            .sortedByDescending { it.offers }

    fun pickupAreas(minCount: Int = 2) = groups({ it.pickupArea }, minCount)
    fun dropoffAreas(minCount: Int = 2) = groups({ it.dropoffArea }, minCount)
    fun products(minCount: Int = 1) = groups({ it.product }, minCount)

    // ── online-hours denominator ────────────────────────────────────────
    /** key = dayOfWeek*24 + hour → online hours, attributed hour by hour so a
     *  shift crossing midnight credits both days. An open shift runs to now;
     *  shifts with no positive length or longer than 24h are skipped. */
    private fun onlineHours(shifts: List<ShiftRecord>): Map<Int, Double> {
        val out = HashMap<Int, Double>()
        for (s in shifts) {
            var cur = s.start
            val end = s.end ?: System.currentTimeMillis()
            if (end <= cur || end - cur > 86_400_000L) continue
            while (cur < end) {
                val nextHour = (cur / 3_600_000L + 1) * 3_600_000L
                val stop = min(nextHour, end)
                val key = day(cur) * 24 + hour(cur)
                out[key] = (out[key] ?: 0.0) + (stop - cur) / 3_600_000.0
                cur = stop
            }
        }
        return out
    }

    companion object {
        /** Fewest counted offers a cell needs for a verdict. */
        const val MIN_OFFERS = 3
        /** Fewest timed trips needed for a measured buffer. */
        const val MIN_TIMED = 3

        val zone: ZoneId = ZoneId.systemDefault()
        val dayNames = listOf("Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun")
        /** Full day names. */
        val dayNamesLong = listOf(
            "Monday", "Tuesday", "Wednesday", "Thursday",
            "Friday", "Saturday", "Sunday")
        fun day(ms: Long): Int =
            Instant.ofEpochMilli(ms).atZone(zone).dayOfWeek.value - 1
        fun hour(ms: Long): Int = Instant.ofEpochMilli(ms).atZone(zone).hour
        fun hourLabel(h: Int) = when {
            h == 0 -> "12am"; h == 12 -> "12pm"
            h < 12 -> "${h}am"; else -> "${h - 12}pm"
        }
    }
}
