/*
 * Renders an offer's headline: the fare in large numerals, the date in UK form, then a row of
 * badges.
 */
package com.zalvivan.earnings.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import com.zalvivan.earnings.JobRecord
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Fare · full date/time · product + tag pills. */
@Composable
internal fun OfferSummaryContent(j: JobRecord) {
    Text(money(j.fare), style = Type.number(40), color = DM.ink)
    // Date reads j.date as epoch milliseconds, shown in the device's default time zone.
    Text(
        SimpleDateFormat("EEEE d MMM 'at' HH:mm", Locale.UK).format(Date(j.date)),
        style = Type.callout,
        color = DM.ink3,
    )
    Row(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        j.product?.let { DMBadge(it) }
        // Tags follow the product badge in muted colours; with no product and no tags the row is
        // empty.
        j.tags.forEach { DMBadge(it, fg = DM.ink2, bg = DM.surface2) }
    }
}
