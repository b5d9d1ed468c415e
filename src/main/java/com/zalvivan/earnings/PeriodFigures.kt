package com.zalvivan.earnings

import kotlinx.serialization.Serializable

/**
 * Figures for one period, keyed by [period].
 *
 * The £/hour values are null when absent; `trips` (completed trips), `gaps` (reviewed gaps)
 * and `drivers` default to 0.
 */
@Serializable
data class PeriodFigures(
    val period: String,
    val jobFactor: Double? = null,
    val waitMinutes: Double? = null,
    val gapMinutes: Double? = null,
    val perOnlineHour: Double? = null,
    val jobHourly: Double? = null,
    val perMile: Double? = null,
    val perMileFloor: Double? = null,
    val trips: Int = 0,
    val gaps: Int = 0,
    val drivers: Int = 0,
)
