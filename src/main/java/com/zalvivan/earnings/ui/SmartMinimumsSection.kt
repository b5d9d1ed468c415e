/*
 * Renders a settings section that switches time-of-day minimums on and off, sets what share of
 * offers to take, and previews the resulting minimum for ten hours of today. Settings, jobs and
 * shifts are read through Compose State, so a change to any of them recomposes the section. Every
 * edit is written back through Store.updateSettings instead of being held locally. The preview
 * asks Insights, built from the current jobs and shifts, for one minimum per hour.
 */
package com.zalvivan.earnings.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zalvivan.earnings.Insights
import com.zalvivan.earnings.JobRecord
import com.zalvivan.earnings.Settings
import com.zalvivan.earnings.ShiftRecord
import com.zalvivan.earnings.Store
import java.util.Calendar
import java.util.Locale

// Time-of-day smart minimums: on/off, the 'take the best' share slider, and a
// today-minimums preview grid.
internal class SmartMinimumsSection(
    private val settings: State<Settings>,
    private val jobs: State<List<JobRecord>>,
    private val shifts: State<List<ShiftRecord>>,
) {
    /**
     * The share slider and the preview grid appear only while smart minimums are on; the closing
     * footnote shows either way.
     */
    @Composable
    fun ColumnScope.Content() {
        SectionTitle("Time of day")
        Toggle("Smart minimums", settings.value.smartMinimums) { v -> Store.updateSettings { it.copy(smartMinimums = v) } }
        if (settings.value.smartMinimums) {
            Row {
                Text("Take the best", color = DM.ink, style = Type.callout, modifier = Modifier.weight(1f))
                Text("${settings.value.smartTakeShare.toInt()}% of offers", color = DM.accentInk,
                    style = Type.callout.copy(fontWeight = FontWeight.Bold))
            }
            // Each drag snaps the share down to a multiple of 5 before saving, so 47.3 is stored
            // as 45.0, within the 10 to 90 range.
            Slider(
                value = settings.value.smartTakeShare.toFloat(),
                onValueChange = { v -> Store.updateSettings { it.copy(smartTakeShare = ((v / 5).toInt() * 5.0)) } },
                valueRange = 10f..90f,
                colors = SliderDefaults.colors(thumbColor = DM.accent, activeTrackColor = DM.accent))
            // Insights is rebuilt on each recomposition from the latest jobs, shifts and time
            // buffer.
            val ins = Insights(jobs.value, shifts.value, settings.value.timeBufferPercent)
            // Base time for today, taken from the current calendar with hour and minute zeroed;
            // each preview hour is added to it in milliseconds.
            val today = Calendar.getInstance()
                .apply { set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0) }
                .timeInMillis
            Text("Today's minimums", color = DM.ink2, style = Type.footnote)
            // Two rows of five hours, two hours apart. Hour 0 adds nothing, so it points at the
            // start of today rather than the coming midnight.
            for (lane in listOf(listOf(6, 8, 10, 12, 14), listOf(16, 18, 20, 22, 0))) {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    for (h in lane) {
                        // The share is passed as a fraction, so 45.0 becomes 0.45, together with
                        // the normal hourly minimum from settings.
                        val (m, note) = ins.smartMinimum(today + h * 3600000L, settings.value.smartTakeShare / 100, settings.value.minHourlyRate)
                        // A "Your min…" note means the normal minimum is used for this hour
                        val adapted = !note.startsWith("Your min")
                        Column(
                            horizontalAlignment = Alignment.CenterHorizontally,
                            modifier = Modifier.weight(1f).clip(RoundedCornerShape(10.dp))
                                .background(if (adapted) DM.accentSoft else DM.surface2)
                                .padding(6.dp))
                        {
                            Text(Insights.hourLabel(h), color = DM.ink3, style = Type.caption)
                            // Formatted with no decimals under the UK locale, so 12.6 shows as £13
                            // whatever the device locale.
                            Text("£${"%.0f".format(Locale.UK, m)}",
                                color = if (adapted) DM.accentInk else DM.ink3, style = Type.number(15))
                        }
                    }
                }
            }
        }
        Text("Your £/hr minimum follows the day and hour, set from the offers you've actually seen " +
             "at that time. Until there's enough history for an hour, your normal minimum is used.",
             color = DM.ink3, style = Type.footnote)
    }
}
