package com.zalvivan.earnings.ui

import androidx.compose.runtime.Composable
import com.zalvivan.earnings.JobRecord
import java.util.Locale

/** The offer's stated terms as key/value rows (hourly rate, rate per mile,
 *  quoted time, distance, rider rating — the optional ones shown only when present). */
@Composable
internal fun OfferTermsContent(j: JobRecord, buffer: Double) {
    SectionTitle("The offer")
    KV("£ per hour", money(j.hourlyRate(buffer)))
    j.poundsPerMile?.let { KV("£ per mile", money(it)) }
    KV(
        "Quoted time",
        mins(j.minutes) + (j.pickupMinutes?.let {
            " (%.0f pickup + %.0f trip)".format(Locale.UK, it, j.tripMinutes ?: 0.0)
        } ?: ""),
    )
    j.miles?.let { KV("Distance", "%.1f mi".format(Locale.UK, it)) }
    j.riderRating?.let { KV("Rider rating", "★ %.2f".format(Locale.UK, it)) }
}
