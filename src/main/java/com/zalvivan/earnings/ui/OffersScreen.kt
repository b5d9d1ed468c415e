/*
 * Shows saved job offers, filtered by a time range and an outcome, with averages and a tool for
 * choosing a minimum £ per hour. OffersScreen collects jobs and settings from Store, filters and
 * sorts them, and computes hourly rates for the offers that are not partial. Those rates feed
 * Summary, MinimumPicker and each OfferRow. Tapping a row stores it in local `detail` state, which
 * swaps the list for OfferDetail until back is pressed. A chosen minimum is written back with
 * Store.updateSettings, which changes only minHourlyRate.
 */
package com.zalvivan.earnings.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zalvivan.earnings.JobRecord
import com.zalvivan.earnings.Settings
import com.zalvivan.earnings.Stats
import com.zalvivan.earnings.Store
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.time.ZoneId
import java.util.Date
import java.util.Locale
import kotlin.math.abs
import kotlin.math.max

@Composable
fun OffersScreen() {
    val jobs by Store.jobs.collectAsState()
    val settings by Store.settings.collectAsState()
    var range by remember { mutableStateOf("7 days") }
    var filter by remember { mutableStateOf("All") }
    // Read again on every recomposition, so the rolling windows move forward each time the screen
    // redraws.
    val now = System.currentTimeMillis()
    // "Today" starts at local midnight, while the other ranges are rolling windows; "7 days" is 7
    // × 86,400,000 = 604,800,000 ms before now. "All" falls to the else branch, and a start of 0
    // lets every job through.
    val from = when (range) {
        "Today" -> LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
        "30 days" -> now - 30L * 86_400_000L
        "7 days" -> now - 7L * 86_400_000L
        else -> 0L
    }
    var detail by remember { mutableStateOf<JobRecord?>(null) }
    // While an offer is open, the detail view replaces the list and the early return skips the
    // list entirely. The job is looked up again by id in the latest list so edits show up. The
    // held copy is used only if that id is no longer present.
    detail?.let { current ->
        BackHandler { detail = null }
        OfferDetail(src = jobs.firstOrNull { it.id == current.id } ?: current,
            buffer = settings.timeBufferPercent, onBack = { detail = null })
        return
    }
    // "Taken" uses wasTaken, but "Passed" compares the outcome string. Rows are sorted newest
    // first.
    val rows = jobs.filter { job ->
        job.date >= from && when (filter) {
            "Taken" -> job.wasTaken
            "Passed" -> job.outcome == "passed"
            else -> true
        }
    }.sortedByDescending { it.date }
    // Partial offers still appear as rows but are left out of the averages and the minimum picker.
    val complete = rows.filter { !it.partial }
    // Holds one rate per complete offer, in the same order as `complete`.
    val rates = complete.map { it.hourlyRate(settings.timeBufferPercent) }
    LazyColumn(
        modifier = Modifier.padding(horizontal = 20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        item(content = OffersScreenSingletons.offersTitleLambda)
        item { RangeSelector(range, { range = it }, filter, { filter = it }) }
        // The empty card appears whenever there are no complete offers, even if partial ones
        // exist; the title and rows below are still drawn.
        if (complete.isEmpty()) {
            item { EmptyOffers(jobs) }
        } else {
            item { Summary(complete, rates, settings) }
            item { MinimumSection(rates, settings) }
        }
        item { OffersListTitle(rows) }
        // Compose needs every key to be unique, so two jobs with the same id in `rows` would fail
        // here.
        items(rows, key = { it.id }) { job ->
            OfferRow(job, settings.timeBufferPercent) {
                // Setting `detail` makes the next recomposition take the detail branch above.
                detail = job
            }
        }
        item(content = OffersScreenSingletons.spacerLambda)
    }
}

@Composable
private fun AvgRow(a: String, b: String, c: String, caption: Boolean = false) {
    val style = if (caption) Type.caption else Type.callout
    Row {
        Text(a, color = DM.ink2, style = style, modifier = Modifier.weight(1.3f))
        Text(b, color = if (caption) DM.ink3 else DM.ink,
            style = if (caption) style else style.copy(fontWeight = FontWeight.Bold),
            modifier = Modifier.weight(1f))
        Text(c, color = if (caption) DM.ink3 else DM.ink,
            style = style,
            modifier = Modifier.weight(1f))
    }
}

@Composable
private fun MinimumPicker(
    rates: List<Double>,
    current: Double,
    onSave: (Double) -> Unit
) {
    // Starts at the saved minimum. Because it is remembered without a key, a later change to
    // `current` does not reset a value the user has already moved.
    var sel by remember { mutableDoubleStateOf(current) }
    val highest = rates.maxOrNull() ?: 0.0
    val takeable = rates.count { it >= sel }
    // The slider's maximum is the largest of 1.2 × the 95th percentile, 1.2 × current and 10. For
    // example, a p95 of 20 and a current of 15 give max(24, 18, 10) = 24.
    val upper = max(Stats.percentile(rates, 0.95) * 1.2, max(1.2 * current, 10.0))
    DMCard {
        SectionTitle("Minimum £ per hour")
        // Guards the percentage against an empty list, which would otherwise divide by zero.
        Text(String.format(Locale.UK, "At £%.2f/hr you'd take %d of %d offers (%.0f%%)",
            sel, takeable, rates.size,
            if (rates.isEmpty()) 0.0 else takeable * 100.0 / rates.size),
            color = DM.ink, style = Type.callout)
        val accent = DM.accent
        val surface3 = DM.surface3
        // Example: with a highest rate of 23 the step is 5, giving buckets starting at 0, 5, 10,
        // 15 and 20. Each bucket counts rates in [low, low + step), split into those below and
        // those at or above `sel`.
        val step = if (highest > 60.0) 10.0 else 5.0
        val buckets = (0..(highest / step).toInt()).map { index ->
            val low = index * step
            val inBand = rates.filter { it >= low && it < low + step }
            Triple(low, inBand.count { it < sel }, inBand.count { it >= sel })
        }
        // Leading empty buckets are not drawn.
        val shown = buckets.dropWhile { it.second + it.third == 0 }
        // Kept at 1 or more so the bar heights below never divide by zero.
        val peak = shown.maxOfOrNull { it.second + it.third }?.coerceAtLeast(1) ?: 1
        Canvas(Modifier.fillMaxWidth().height(120.dp)) {
            // Each bucket gets an equal slot. Its bar is 76% of the slot wide with a 12% margin on
            // each side.
            val slot = size.width / shown.size.coerceAtLeast(1)
            shown.forEachIndexed { i, (_, below, above) ->
                val hb = size.height * below / peak
                val ha = size.height * above / peak
                // Rates below the minimum are drawn as a grey base. The accent part for takeable
                // rates sits on top of that base, so the two form one stacked bar.
                if (below > 0) drawRoundRect(surface3,
                    Offset(i * slot + slot * 0.12f, size.height - hb),
                    Size(slot * 0.76f, hb),
                    cornerRadius = CornerRadius(6f, 6f))
                if (above > 0) drawRoundRect(accent,
                    Offset(i * slot + slot * 0.12f, size.height - hb - ha),
                    Size(slot * 0.76f, ha),
                    cornerRadius = CornerRadius(6f, 6f))
            }
        }
        Row {
            // Each label is its bucket's lower bound, and equal weights line the labels up under
            // the bar slots.
            shown.forEach { (low, _, _) ->
                Text("${low.toInt()}", color = DM.ink3, style = Type.caption,
                    modifier = Modifier.weight(1f))
            }
        }
        Slider(value = sel.toFloat(),
            onValueChange = { sel = (it * 2).toInt() / 2.0 },
            valueRange = 0f..upper.toFloat(),
            colors = SliderDefaults.colors(thumbColor = DM.accent,
                activeTrackColor = DM.accent))
        // Tapping a preset sets `sel` to the exact statistic, without the 0.5 snapping.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            listOf(
                "Average" to Stats.mean(rates),
                "Middle" to Stats.median(rates),
                "Top 25%" to Stats.percentile(rates, 0.75)
            ).forEach { (label, value) ->
                Column(
                    modifier = Modifier.weight(1f)
                        .clip(RoundedCornerShape(14.dp))
                        .background(DM.accentSoft)
                        .clickable { sel = value }
                        .padding(8.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(label, color = DM.ink3, style = Type.caption)
                    Text("%.2f".format(Locale.UK, value),
                        color = DM.accentInk, style = Type.footnote)
                }
            }
        }
        // A difference under 0.25 counts as no change, which disables the button.
        val unchanged = abs(sel - current) < 0.25
        DMButton(
            if (unchanged) "This is your minimum"
            else "Use £${"%.2f".format(Locale.UK, sel)}/hr as my minimum",
            height = 48.dp,
            enabled = !unchanged,
            onClick = { onSave(sel) }
        )
    }
}

@Composable
private fun OfferRow(job: JobRecord, buffer: Double, onTap: () -> Unit) {
    DMCard(Modifier.clickable(onClick = onTap), 14.dp) {
        Row(verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(SimpleDateFormat("EEE HH:mm", Locale.UK).format(Date(job.date)),
                color = DM.ink3, style = Type.footnote)
            job.product?.let { Text(it, color = DM.ink3, style = Type.caption) }
            Box(Modifier.weight(1f))
            Outcome(job)
            Text(money(job.fare), color = DM.ink, style = Type.callout.copy(fontWeight = FontWeight.Bold))
        }
        Row {
            Text("£${"%.2f".format(Locale.UK, job.hourlyRate(buffer))}/hr" +
                (job.poundsPerMile?.let { "   £${"%.2f".format(Locale.UK, it)}/mi" } ?: ""),
                color = DM.ink2, style = Type.footnote, modifier = Modifier.weight(1f))
            Text("%.0f min".format(Locale.UK, job.minutes) +
                (job.miles?.let { "   ${"%.1f mi".format(Locale.UK, it)}" } ?: ""),
                color = DM.ink2, style = Type.footnote)
        }
        // The route line appears if either area is known, with "?" standing in for the unknown
        // side.
        if (job.pickupArea != null || job.dropoffArea != null) {
            Text("${job.pickupArea ?: "?"} → ${job.dropoffArea ?: "?"}",
                color = DM.ink3, style = Type.footnote)
        }
    }
}

@Composable
private fun Outcome(job: JobRecord) {
    when (job.outcome) {
        "taken" -> DMBadge(
            if (job.completedAt != null) "Done" else "Taken",
            DM.ok, DM.ok.copy(alpha = 0.12f)
        )
        "cancelled" -> DMBadge("Cancelled", DM.alert,
            DM.alert.copy(alpha = 0.12f))
        "passed" -> DMBadge("Passed", DM.ink3, DM.surface2)
    }
}

@Composable
private fun OfferDetail(src: JobRecord, buffer: Double, onBack: () -> Unit) {
    val clock = SimpleDateFormat("HH:mm:ss", Locale.UK)
    LazyColumn(
        modifier = Modifier.padding(horizontal = 20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        item { OfferBackLink(onBack) }
        item { OfferSummaryCard(src) }
        item { OfferTermsCard(src, buffer) }
        if (src.pickupAddress != null || src.dropoffAddress != null) {
            item { OfferRouteCard(src) }
        }
        item { OfferDetailItem(clock, src) }
        item { DeleteOfferItem(src, onBack) }
    }
}

@Composable
internal fun KV(key: String, value: String) {
    Row {
        Text(key, color = DM.ink2, style = Type.callout, modifier = Modifier.weight(1f))
        Text(value, color = DM.ink, style = Type.callout.copy(fontWeight = FontWeight.SemiBold))
    }
    HorizontalDivider(color = DM.line)
}

/**
 * Rounds to whole minutes, so 12.6 gives "13 min".
 */
internal fun mins(value: Double) = "${"%.0f".format(Locale.UK, value)} min"

@Composable
private fun RangeSelector(
    range: String,
    onRange: (String) -> Unit,
    filter: String,
    onFilter: (String) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            listOf("Today", "7 days", "30 days", "All").forEach { Chip(it, it == range) { onRange(it) } }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            listOf("All", "Taken", "Passed").forEach { Chip(it, it == filter) { onFilter(it) } }
        }
    }
}

@Composable
private fun EmptyOffers(jobs: List<JobRecord>) {
    DMCard {
        Text(
            if (jobs.isEmpty()) "No offers yet. Start a shift and every offer you're sent is saved here."
            else "No offers in this range.",
            color = DM.ink3, style = Type.callout,
        )
    }
}

/** Average and middle £/hr, £/mi and minutes of the complete offers. */
@Composable
private fun Summary(complete: List<JobRecord>, rates: List<Double>, settings: Settings) {
    // Only offers with a known £/mi count here, and the row is hidden when there are none.
    val perMile = complete.mapNotNull { it.poundsPerMile }
    val minutes = complete.map { it.minutes }
    DMCard {
        // The buffer percentage is truncated to a whole number for display.
        SectionTitle("Averages", "${complete.size} complete offers, with your +${settings.timeBufferPercent.toInt()}% time buffer")
        AvgRow("", "Average", "Middle", caption = true)
        AvgRow("£ per hour", money(Stats.mean(rates)), money(Stats.median(rates)))
        if (perMile.isNotEmpty()) AvgRow("£ per mile", money(Stats.mean(perMile)), money(Stats.median(perMile)))
        AvgRow("Minutes", mins(Stats.mean(minutes)), mins(Stats.median(minutes)))
    }
}

@Composable
private fun MinimumSection(rates: List<Double>, settings: Settings) {
    MinimumPicker(rates, settings.minHourlyRate) { v -> Store.updateSettings { it.copy(minHourlyRate = v) } }
}

@Composable
private fun OffersListTitle(rows: List<JobRecord>) {
    SectionTitle(if (rows.size == 1) "1 offer" else "${rows.size} offers")
}
