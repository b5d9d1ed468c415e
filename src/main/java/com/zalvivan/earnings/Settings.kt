/*
 * Holds the user's trip settings as a serializable record with a default for every field, so a
 * record that leaves fields out still builds with those defaults.
 */
package com.zalvivan.earnings

import kotlinx.serialization.Serializable

/**
 * Scoring.score reads the thresholds, their use flags and timeBufferPercent; with the defaults, 30
 * minutes buffers to 36.
 */
@Serializable
data class Settings(
    val minHourlyRate: Double = 12.0,
    val useHourlyRate: Boolean = true,
    val minPoundsPerMile: Double = 0.60,
    val usePoundsPerMile: Boolean = false,
    val timeBufferPercent: Double = 20.0,
    val autoBuffer: Boolean = false,
    val shareData: Boolean = false,
    val smartMinimums: Boolean = false,
    val smartTakeShare: Double = 40.0,
    val shiftActive: Boolean = false,
    val overlayX: Int = 40,
    val overlayY: Int = 260,
    val overlayEnabled: Boolean = true,
    val driverId: String? = null,
    val poolServer: String = "https://earnings-app.example/mate/pool",
)
