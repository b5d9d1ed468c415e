/*
 * Builds a scrolling screen that turns the stored job history and the pooled driver averages into
 * suggested settings. Each suggestion has a button that writes a rounded value back into the
 * stored settings. The settings, jobs and pool averages flows are collected as Compose state, and
 * one Recommendations result is rebuilt from them. Its figures for the current period feed the
 * "Right now" and buffer cards, byPeriod feeds the per-period table, and bestBlocks feeds the last
 * list. The private helpers Suggestion, Missing and Fact only lay out rows and hold no state.
 */
package com.zalvivan.earnings.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalvivan.earnings.PoolSync
import com.zalvivan.earnings.Recommendations
import com.zalvivan.earnings.Store
import java.util.Locale
import kotlin.math.floor

/** Settings that can be derived from job history, pooled across drivers when available. */
@Composable
fun RecommendationsScreen(onBack: () -> Unit) {
    val settings by Store.settings.collectAsState()
    val jobs by Store.jobs.collectAsState()
    val poolAverages by PoolSync.averages.collectAsState()

    // current() takes no arguments, so the jobs and poolAverages keys are the only thing that
    // makes it run again. A change to settings alone reuses the cached result. figures() is not
    // remembered and is called on every recomposition.
    val recommendations = remember(jobs, poolAverages) { Recommendations.current() }
    val figures = recommendations.figures()
    // Any non-null driver count counts as pooled, and this one flag switches the wording between
    // "Drivers" and "You" on every card.
    val pooled = recommendations.allDrivers != null

    Column(
        Modifier
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        DMButton("‹  Back to Insights", kind = ButtonKind.QUIET, height = 40.dp, onClick = onBack)
        Text("Recommendations", color = DM.ink, style = Type.title.copy(fontSize = 34.sp))
        Text(
            if (pooled) "From ${recommendations.allDrivers} drivers' shared rides over the last " +
                "90 days. No driver's own rides are shown, only the averages."
            else "From your own ${recommendations.rides} finished rides. Once three or more " +
                "drivers share their data, these come from everyone's rides.",
            color = DM.ink3,
            style = Type.footnote,
        )

        // Suggestions for the current time of day.
        DMCard {
            // If figures is null, or its period is not in the list, now is null and the section
            // title gets no subtitle.
            val now = Recommendations.periods.firstOrNull { it.first == figures?.period }
            SectionTitle("Right now", now?.second)

            // Suggestion returns Unit, which is not null, so the elvis branch draws Missing only
            // when figures or perOnlineHour is null.
            figures?.perOnlineHour?.let { perHour ->
                Suggestion(
                    title = "Minimum £ per hour",
                    value = perHour.money(),
                    detail = "${if (pooled) "Drivers earn" else "You earned"} this per hour " +
                        "online at this time, waiting between jobs included. A job paying less " +
                        "per hour than this earns less than waiting for the next offer.",
                    current = if (settings.useHourlyRate) "yours: ${settings.minHourlyRate.money()}"
                        else "yours: off",
                    onApply = {
                        Store.updateSettings {
                            // Rounds to the nearest 50p and turns the hourly filter on. For
                            // example 12.30 gives 24.6, which rounds to 25 and stores 12.5, while
                            // 12.20 gives 24.4, which rounds to 24 and stores 12.0.
                            it.copy(minHourlyRate = Math.round(perHour * 2) / 2.0, useHourlyRate = true)
                        }
                    },
                )
            } ?: Missing(
                "Minimum £ per hour",
                "Needs at least 2 hours of shifts at this time of day.",
            )

            figures?.perMileFloor?.let { perMile ->
                Suggestion(
                    title = "Minimum £ per mile",
                    value = perMile.money(),
                    detail = "9 in 10 of the jobs that paid well at this time" +
                        (if (pooled) "" else " (yours)") +
                        " were above this, counting the miles to the pickup.",
                    current = if (settings.usePoundsPerMile) "yours: ${settings.minPoundsPerMile.money()}"
                        else "yours: off",
                    onApply = {
                        Store.updateSettings {
                            // Rounds down to a 5p step, so the stored floor never goes above the
                            // computed one. For example 1.37 gives 27.4, floored to 27, and stores
                            // 1.35.
                            it.copy(minPoundsPerMile = floor(perMile * 20) / 20, usePoundsPerMile = true)
                        }
                    },
                )
            } ?: Missing(
                "Minimum £ per mile",
                "Needs at least 5 well-paying jobs at this time of day.",
            )

            // This row is left out when there is no wait figure, and %.0f rounds to whole minutes,
            // so 7.6 shows as "8 min".
            figures?.gapMinutes?.let {
                Fact("Usual wait for the next job", "%.0f min".format(Locale.UK, it))
            }
            // The first check also proves figures is not null, which lets the next line read its
            // fields without ?. If either value is missing the row is simply left out, with no
            // placeholder.
            if (figures?.jobHourly != null && figures.perMile != null) {
                Fact("A typical job pays", "${figures.jobHourly.money()}/hr · ${figures.perMile.money()}/mi")
            }
        }

        DMCard {
            SectionTitle("Traffic buffer", "Added to the ride app's time on each offer")
            // buffer() is given the possibly null figures. A suggestion is shown only when both
            // the buffer and jobFactor exist.
            val buffer = recommendations.buffer(figures)
            if (buffer != null && figures?.jobFactor != null) {
                // The shown percentage is cut to an integer, so 17.8 shows as "+17%", but the
                // apply button stores the full buffer value.
                Suggestion(
                    title = "Buffer",
                    value = "+${buffer.toInt()}%",
                    detail = "Real jobs take %.2f× the ride app's time at this time of day."
                        .format(Locale.UK, figures.jobFactor),
                    current = "yours: +${settings.timeBufferPercent.toInt()}%",
                    onApply = { Store.updateSettings { it.copy(timeBufferPercent = buffer) } },
                )
            } else {
                Missing(
                    "Buffer",
                    "Needs at least 3 timed rides at this time of day.",
                )
            }
        }

        DMCard {
            SectionTitle(
                "By time of day",
                "£/hr online · £/mi floor · buffer · wait for next job",
            )
            // Periods are drawn in list order. A period missing from byPeriod shows "—" in every
            // slot, and buffer() is then called with null.
            for ((period, label) in Recommendations.periods) {
                val f = recommendations.byPeriod[period]
                Column(verticalArrangement = Arrangement.Top) {
                    Text(label, color = DM.ink, style = Type.callout)
                    // The four parts are in the same order as the column subtitle above them.
                    val parts = listOf(
                        f?.perOnlineHour?.let { "${it.money()}/hr" } ?: "—",
                        f?.perMileFloor?.let { "${it.money()}/mi" } ?: "—",
                        recommendations.buffer(f)?.let { "+${it.toInt()}%" } ?: "—",
                        f?.gapMinutes?.let { "%.0f min".format(Locale.UK, it) } ?: "—",
                    )
                    Text(
                        parts.joinToString("  ·  "),
                        color = DM.ink2, style = Type.footnote,
                    )
                }
            }
        }

        DMCard {
            SectionTitle(
                "Best times to go out",
                "Most earned per hour online (blocks with 2+ hours of shifts)",
            )
            // The empty message and the loop both run, and with an empty list the loop draws
            // nothing.
            if (recommendations.bestBlocks.isEmpty()) {
                Text("Not enough shifts yet.", color = DM.ink3, style = Type.callout)
            }
            for (block in recommendations.bestBlocks) {
                Row(
                    verticalAlignment = Alignment.Top,
                ) {
                    Text(block.label, color = DM.ink, style = Type.callout, modifier = Modifier.weight(1f))
                    // With a rate of 14.456 and 3.4 hours this shows "£14.46/hr · 3 h".
                    Text(
                        "£%.2f/hr · %.0f h".format(Locale.UK, block.perOnlineHour, block.hours),
                        color = DM.ink2, style = Type.footnote,
                    )
                }
            }
        }

        // Padding on an empty Spacer adds extra space after the last card.
        Spacer(Modifier.padding(8.dp))
    }
}

/**
 * Locale.UK keeps the decimal point whatever the device locale is, so 12.5 formats as "£12.50".
 */
private fun Double.money() = "£%.2f".format(Locale.UK, this)

/**
 * Shows the title with the suggested value on the right, the explanation, and then the user's
 * current setting beside a button labelled "Use <value>". The button hands onApply on unchanged.
 */
@Composable
private fun Suggestion(
    title: String,
    value: String,
    detail: String,
    current: String,
    onApply: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(title, color = DM.ink, style = Type.headline, modifier = Modifier.weight(1f))
            Text(value, color = DM.accentInk, style = Type.number(22))
        }
        Text(detail, color = DM.ink2, style = Type.footnote)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(current, color = DM.ink3, style = Type.footnote, modifier = Modifier.weight(1f))
            Spacer(Modifier.width(8.dp))
            // The button has a fixed width, so the current-setting text takes the remaining space
            // through its weight.
            DMButton(
                "Use $value",
                kind = ButtonKind.SOFT,
                modifier = Modifier.width(140.dp),
                height = 40.dp,
                onClick = onApply,
            )
        }
    }
}

/**
 * Drawn instead of a Suggestion when a figure cannot be computed. It has no button, so nothing can
 * be applied from it.
 */
@Composable
private fun Missing(title: String, detail: String) {
    Column(verticalArrangement = Arrangement.Top) {
        Text(title, color = DM.ink, style = Type.headline)
        Text(detail, color = DM.ink3, style = Type.footnote)
    }
}

/**
 * A read-only label and value row, with the value pushed to the right edge by the label's weight.
 */
@Composable
private fun Fact(label: String, value: String) {
    Row(verticalAlignment = Alignment.Top) {
        Text(label, color = DM.ink, style = Type.callout, modifier = Modifier.weight(1f))
        Text(value, color = DM.ink, style = Type.callout)
    }
}
