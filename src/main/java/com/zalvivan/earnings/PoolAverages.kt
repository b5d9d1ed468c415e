package com.zalvivan.earnings

import kotlinx.serialization.Serializable

/**
 * Pool averages.
 *
 * [periods] are the per-period figures.
 *
 * [slots] are the day × hour heatmap: the pool pay-per-online-hour, online hours and driver count
 * for a given hour of a given day.
 */
@Serializable
data class PoolAverages(
    val periods: List<PeriodFigures> = emptyList(),
    val slots: List<PoolSlot> = emptyList()
)
