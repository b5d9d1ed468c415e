package com.zalvivan.earnings

object Scoring {
    /**
     * Score a trip against the user's settings.
     *
     * @param minutes  Trip time in minutes, before the time buffer is applied.
     * @param miles  Trip distance in miles, or null if unavailable.
     */
    fun score(
        fare: Double,
        minutes: Double,
        miles: Double?,
        s: Settings,
        minHourlyOverride: Double? = null,
    ): TripScore {
        // Apply the time buffer on top of the entered minutes.
        val bufferedMinutes = minutes * (1 + s.timeBufferPercent / 100)
        val hourlyRate = if (bufferedMinutes > 0) fare / (bufferedMinutes / 60) else 0.0
        val poundsPerMile = if (miles != null && miles > 0) fare / miles else null
        val hourlyThreshold = minHourlyOverride ?: s.minHourlyRate

        val checks = buildList {
            if (s.useHourlyRate) add(hourlyRate >= hourlyThreshold)
            if (s.usePoundsPerMile && poundsPerMile != null) add(poundsPerMile >= s.minPoundsPerMile)
        }
        val meets = checks.all { it }

        return TripScore(
            fare = fare,
            miles = miles,
            adjustedMinutes = bufferedMinutes,
            hourlyRate = hourlyRate,
            poundsPerMile = poundsPerMile,
            isWorthIt = meets,
            minHourlyRate = if (s.useHourlyRate) hourlyThreshold else null,
            minPoundsPerMile = if (s.usePoundsPerMile) s.minPoundsPerMile else null,
        )
    }
}
