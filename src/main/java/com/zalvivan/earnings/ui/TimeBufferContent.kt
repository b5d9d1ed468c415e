/*
 * Shows the current time-buffer percentage and, when a measured buffer differs enough, offers a
 * tappable suggestion to adopt it. The setting is read from settingsState, and the tap passes
 * Store.updateSettings a lambda that copies Settings with only timeBufferPercent changed.
 * Otherwise a status line shows, worded only by whether ins.quoteRatio is null.
 */
package com.zalvivan.earnings.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier

import com.zalvivan.earnings.Insights
import com.zalvivan.earnings.Settings
import com.zalvivan.earnings.Store

import kotlin.math.abs

@Composable
internal fun ColumnScope.TimeBufferContent(suggestedBuffer: Double?, ins: Insights, settingsState: State<Settings>) {
    Text("TIME BUFFER", style = Type.caption, color = DM.ink3)
    // toInt drops the fraction, so a stored 12.9 shows as +12%.
    Text(
        "+${settingsState.value.timeBufferPercent.toInt()}%",
        style = Type.number(24),
        color = DM.ink
    )
    when {
        // A suggestion only when the measured buffer differs by 5 points or
        // more; the tap applies it truncated to a multiple of 5.
        suggestedBuffer != null && abs(suggestedBuffer - settingsState.value.timeBufferPercent) >= 5 -> {
            // With suggestedBuffer 23.7: 23.7 / 5 = 4.74, toInt gives 4, so the label reads +20%.
            Text(
                "Use +${(suggestedBuffer / 5).toInt() * 5}%",
                style = Type.footnote,
                color = DM.accentInk,
                modifier = Modifier.clickable {
                    // Stores the same value the label shows, 20.0 in that example.
                    Store.updateSettings { it.copy(timeBufferPercent = (suggestedBuffer / 5).toInt() * 5.0) }
                },
            )
            Text(
                "jobs take ${suggestedBuffer.toInt()}% longer than the app says",
                style = Type.footnote,
                color = DM.ink3,
            )
        }
        else -> Text(
            if (ins.quoteRatio == null) "checked once trips are timed"
            else "matches your real times",
            style = Type.footnote,
            color = DM.ink3,
        )
    }
}
