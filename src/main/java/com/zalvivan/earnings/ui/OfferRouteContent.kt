/*
 * Renders a titled Route section listing an offer's pickup address, then its dropoff address.
 */
package com.zalvivan.earnings.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.zalvivan.earnings.JobRecord

/** Pick-up and drop-off addresses with ● pickup / ■ dropoff markers. */
@Composable
internal fun OfferRouteContent(j: JobRecord) {
    SectionTitle("Route")
    // A null address drops its line; the title still shows.
    j.pickupAddress?.let { Text("● $it", style = Type.callout, color = DM.ink) }
    j.dropoffAddress?.let { Text("■ $it", style = Type.callout, color = DM.ink) }
}
