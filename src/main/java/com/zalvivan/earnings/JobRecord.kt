package com.zalvivan.earnings

import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * A single job record. Times are epoch ms.
 *
 * The per-leg pickup/trip breakdown is optional and may be missing.
 */
@Serializable
data class JobRecord(
    val id: String = UUID.randomUUID().toString(),
    val date: Long,                 // ms
    val fare: Double,
    val minutes: Double,
    val miles: Double? = null,
    val partial: Boolean = false,
    val product: String? = null,
    val pickupMinutes: Double? = null,
    val pickupMiles: Double? = null,
    val tripMinutes: Double? = null,
    val tripMiles: Double? = null,
    val pickupAddress: String? = null,
    val dropoffAddress: String? = null,
    val pickupArea: String? = null,
    val dropoffArea: String? = null,
    val riderRating: Double? = null,
    val tags: List<String> = emptyList(),
    // Offer outcome; "taken" marks an accepted offer.
    val outcome: String? = null,
    // Stage timestamps (epoch ms). All nullable. accepted→arrived is drive-to-pickup,
    // arrived→started is the rider wait, started→completed is the trip.
    val acceptedAt: Long? = null,
    val arrivedAt: Long? = null,
    val startedAt: Long? = null,
    val completedAt: Long? = null,
    val timingEstimated: Boolean? = null,
) {
    /** Real hourly rate for this job, including the buffered break time. */
    fun hourlyRate(bufferPercent: Double): Double {
        val totalMin = minutes * (1 + bufferPercent / 100)
        val hr = totalMin / 60
        return if (hr > 0) fare / hr else 0.0
    }

    val poundsPerMile: Double? get() = miles?.takeIf { it > 0 }?.let { fare / it }

    /** Whether the offer was accepted. */
    val wasTaken: Boolean get() = outcome == "taken"

    /** Actual elapsed minutes from accepted_at to completed_at, or null if unknown. */
    val actualMinutes: Double? get() = minutesBetween(acceptedAt, completedAt)
    /** Accepted_at → started_at. */
    val actualPickupMinutes: Double? get() = minutesBetween(acceptedAt, startedAt)
    /** The trip itself: started_at → completed_at. */
    val actualTripMinutes: Double? get() = minutesBetween(startedAt, completedAt)
    /** Drive-to-pickup: accepted_at → arrived_at. */
    val actualDriveToPickupMinutes: Double? get() = minutesBetween(acceptedAt, arrivedAt)
    /** Rider wait after arriving, before the trip starts. Requires arrived_at; zero wait is allowed. */
    val actualWaitMinutes: Double?
        get() = if (arrivedAt != null && startedAt != null && startedAt >= arrivedAt)
            (startedAt - arrivedAt) / 60000.0 else null
    /** Real hourly from the captured start→end. */
    val realHourly: Double? get() = actualMinutes?.takeIf { it > 0 }?.let { fare / (it / 60) }

    // Minutes between two timestamps, or null when either is missing or the order is wrong.
    private fun minutesBetween(from: Long?, to: Long?): Double? =
        if (from != null && to != null && to > from) (to - from) / 60000.0 else null
}
