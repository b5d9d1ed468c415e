/*
 * Record for one day and hour cell, listed in PoolAverages.slots.
 */
package com.zalvivan.earnings

import kotlinx.serialization.Serializable

/**
 * No field has a default, so every field must be present when decoding.
 */
@Serializable
data class PoolSlot(
    val day: Int,
    val hour: Int,
    val perOnlineHour: Double,
    val onlineHours: Double,
    val drivers: Int
)
