/*
 * Scored trip figures, with optional minimum thresholds for the hourly rate and the pounds per
 * mile.
 */
package com.zalvivan.earnings

data class TripScore(
    val fare: Double,
    val miles: Double?,
    val adjustedMinutes: Double,
    val hourlyRate: Double,
    val poundsPerMile: Double?,
    val isWorthIt: Boolean,
    val minHourlyRate: Double?,
    val minPoundsPerMile: Double?
) {
    /**
     * Null, not false, when no minimum is set.
     */
    val hourlyOK: Boolean? get() = minHourlyRate?.let { hourlyRate >= it }
    /**
     * Also null when poundsPerMile itself is null.
     */
    val ppmOK: Boolean? get() =
        if (minPoundsPerMile != null && poundsPerMile != null) poundsPerMile >= minPoundsPerMile else null
}
