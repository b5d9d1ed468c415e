/*
 * Shows one offer's history in a card: when it was offered, a status line for some outcomes, a row
 * for each recorded stage time, and the real hourly figure when present. Every time goes through
 * the caller's SimpleDateFormat, so the caller sets pattern and locale.
 */
package com.zalvivan.earnings.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.zalvivan.earnings.JobRecord
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
internal fun LazyItemScope.OfferDetailItem(
    format: SimpleDateFormat,
    job: JobRecord,
) {
    DMCard {
        SectionTitle("What happened")
        KV("Offered", format.format(Date(job.date)))
        // Any other recorded outcome shows no status line.
        when (job.outcome) {
            "passed" -> Text("Passed or let it expire", color = DM.ink3)
            "cancelled" -> Text("Cancelled before the trip", color = DM.alert)
            null -> Text("Not tracked", color = DM.ink3)
        }
        // A stage row appears only when its timestamp is non-null, so stages never reached are
        // absent.
        job.acceptedAt?.let { KV("Accepted", format.format(Date(it))) }
        job.arrivedAt?.let { KV("Arrived", format.format(Date(it))) }
        job.startedAt?.let { KV("Trip started", format.format(Date(it))) }
        job.completedAt?.let { KV("Completed", format.format(Date(it))) }
        job.actualMinutes?.let {
            // %.0f rounds both values to whole minutes, e.g. 37.6 and 30 give "38 min (app said
            // 30)".
            KV("Whole job", "%.0f min (app said %.0f)".format(Locale.UK, it, job.minutes))
        }
        job.realHourly?.let { KV("Real £ per hour", money(it)) }
    }
}
