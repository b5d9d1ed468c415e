/*
 * Builds the settings screen from three Store flows collected as Compose state, so any change in
 * Store redraws it. Every control writes back through Store.updateSettings with a copy of the
 * current settings, and the screen then picks up the new value on its next recomposition. The
 * data-sharing card starts PoolSync and shows its status text, and the pool card reads
 * PoolSync.averages. Toggle, Stepper and Help are small stateless row layouts: the caller passes
 * in the values and handles the clicks.
 */
package com.zalvivan.earnings.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.zalvivan.earnings.DriverId
import com.zalvivan.earnings.Insights
import com.zalvivan.earnings.PoolSync
import com.zalvivan.earnings.Store

import java.util.Locale

@Composable
fun SettingsScreen() {
    // collectAsState subscribes for as long as the screen is composed; jobs and shifts are read
    // only to work out the measured buffer in the auto buffer card.
    val settings by Store.settings.collectAsState()
    val jobs by Store.jobs.collectAsState()
    val shifts by Store.shifts.collectAsState()

    // The column scrolls so the cards at the bottom can be reached on short screens.
    Column(
        Modifier
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text("Settings", style = Type.title, color = DM.ink)

        DMCard {
            SectionTitle("Overlay")
            Toggle("Show the badge over the ride app", settings.overlayEnabled) {
                // updateSettings takes a transform of the current settings. The outer `it` is the
                // switch's new value, and naming the inner parameter s keeps the two apart.
                Store.updateSettings { s -> s.copy(overlayEnabled = it) }
            }
            Text(
                "It only shows while your ride app is on screen, and never interacts with it.",
                style = Type.footnote, color = DM.ink3,
            )
        }

        DMCard {
            SectionTitle("Accept criteria")
            Toggle("Minimum £ per hour", settings.useHourlyRate) {
                Store.updateSettings { s -> s.copy(useHourlyRate = it) }
            }
            // Switching the criterion off only changes useHourlyRate, so minHourlyRate is kept and
            // comes back when the criterion is switched on again.
            if (settings.useHourlyRate) {
                Stepper(
                    label = "£%.2f / hr".format(Locale.UK, settings.minHourlyRate),
                    onMinus = {
                        Store.updateSettings {
                            // Steps by £0.50 and clamps at zero: 0.30 − 0.5 = −0.20 becomes 0.0.
                            // The plus button has no upper limit. Both buttons read the value
                            // passed into the transform, not the captured settings.
                            it.copy(minHourlyRate = (it.minHourlyRate - 0.5).coerceAtLeast(0.0))
                        }
                    },
                    onPlus = {
                        Store.updateSettings { it.copy(minHourlyRate = it.minHourlyRate + 0.5) }
                    },
                )
            }
            Toggle("Minimum £ per mile", settings.usePoundsPerMile) {
                Store.updateSettings { s -> s.copy(usePoundsPerMile = it) }
            }
            if (settings.usePoundsPerMile) {
                Stepper(
                    label = "£%.2f / mile".format(Locale.UK, settings.minPoundsPerMile),
                    onMinus = {
                        Store.updateSettings {
                            // Steps by £0.05 and clamps at zero. Repeated Double steps can pick up
                            // rounding error, such as 0.15000000000000002, which the two-decimal
                            // label shows as £0.15.
                            it.copy(minPoundsPerMile = (it.minPoundsPerMile - 0.05).coerceAtLeast(0.0))
                        }
                    },
                    onPlus = {
                        Store.updateSettings { it.copy(minPoundsPerMile = it.minPoundsPerMile + 0.05) }
                    },
                )
            }
            // This note appears only when both minimums are on.
            if (settings.useHourlyRate && settings.usePoundsPerMile) {
                Text(
                    "Both must be met for “Take it”.",
                    style = Type.footnote, color = DM.ink3,
                )
            }
        }

        DMCard { OverlaySetup() }

        DMCard {
            Toggle("Auto buffer from my real trips", settings.autoBuffer) {
                Store.updateSettings { s -> s.copy(autoBuffer = it) }
            }
            if (settings.autoBuffer) {
                // Insights is rebuilt on every recomposition from the collected lists and the
                // current time. A null result means there is no measured buffer, and the text
                // falls back to the manual one. When there is a result, its second element is
                // shown as-is.
                val measured = Insights(jobs, shifts, settings.timeBufferPercent)
                    .measuredBuffer(System.currentTimeMillis())
                Text(
                    measured?.let { "Right now: ${it.second}" }
                        ?: "Needs 3 timed trips — until then the buffer below is used.",
                    style = Type.footnote, color = DM.accentInk,
                )
            }
            // The same percentage is labelled as a fallback when auto buffer is on, because then
            // it only applies when no measured buffer is available.
            Row(verticalAlignment = Alignment.Top) {
                Text(
                    if (settings.autoBuffer) "Fallback buffer" else "Time buffer",
                    style = Type.callout, color = DM.ink,
                    modifier = Modifier.weight(1f),
                )
                // toInt truncates, so a stored 12.5 would read "+12%"; values from the slider are
                // already whole multiples of 5.
                Text(
                    "+${settings.timeBufferPercent.toInt()}%",
                    style = Type.callout.copy(fontWeight = FontWeight.Bold), color = DM.ink,
                )
            }
            // The slider works in Float, while the setting is a Double.
            Slider(
                value = settings.timeBufferPercent.toFloat(),
                onValueChange = {
                    // Snaps the buffer to steps of 5%
                    Store.updateSettings { s -> s.copy(timeBufferPercent = ((it / 5).toInt() * 5.0)) }
                },
                valueRange = 0f..60f,
                colors = SliderDefaults.colors(
                    thumbColor = DM.accent, activeTrackColor = DM.accent,
                ),
            )

            Text(
                "Added to the ride app's time before working out £/hr. " +
                    "Auto buffer uses what your own timed trips show for that time of day instead.",
                style = Type.footnote, color = DM.ink3,
            )
        }

        DMCard {
            SectionTitle("All drivers")
            Toggle("Share anonymous data with ZalviVan", settings.shareData) {
                Store.updateSettings { s -> s.copy(shareData = it) }
                // PoolSync.run is started only when sharing is turned on; turning it off only
                // updates the setting.
                if (it) PoolSync.run()
            }
            // The status is collected even while sharing is off, but it is shown only when sharing
            // is on and the text is non-empty.
            val status by PoolSync.status.collectAsState()
            if (settings.shareData && status.isNotEmpty()) {
                Text(status, style = Type.footnote, color = DM.ink3)
            }
            Text(
                "Adds your offers and trip times to the pooled insights for all Mate drivers, " +
                    "and lets you see them under Insights › All drivers. Only postcode areas are " +
                    "sent, never addresses, with a random id made by Mate.",
                style = Type.footnote, color = DM.ink3,
            )
            if (settings.shareData) {
                // SelectionContainer lets the user select and copy the driver id.
                SelectionContainer {
                    Text(
                        "Driver id: ${DriverId.get()}",
                        style = Type.footnote, color = DM.ink3,
                    )
                }
            }
        }

        DMCard { AllDrivers() }

        DMCard {
            SectionTitle("Data")
            Text(
                "Stored only on this device. Nothing is uploaded.",
                style = Type.body, color = DM.ink2,
            )
        }

        Gap(16)
    }
}

@Composable
internal fun Toggle(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, style = Type.body, color = DM.ink, modifier = Modifier.weight(1f))
        Switch(
            checked = checked,
            onCheckedChange = onChange,
            colors = SwitchDefaults.colors(checkedTrackColor = DM.accent),
        )
    }
}

@Composable
private fun Stepper(label: String, onMinus: () -> Unit, onPlus: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, style = Type.number(20), color = DM.accentInk, modifier = Modifier.weight(1f))
        Row(
            Modifier
                .clip(CircleShape)
                .background(DM.surface2),
        ) {
            Text(
                "−",
                Modifier.clickable(onClick = onMinus).padding(horizontal = 18.dp, vertical = 6.dp),
                style = Type.headline, color = DM.ink,
            )
            Text(
                "+",
                Modifier.clickable(onClick = onPlus).padding(horizontal = 18.dp, vertical = 6.dp),
                style = Type.headline, color = DM.ink,
            )
        }
    }
}

@Composable
internal fun Help(n: Int, text: String) {
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        Box(
            Modifier
                .clip(CircleShape)
                .background(BrandGradient)
                .padding(horizontal = 8.dp, vertical = 2.dp),
        ) {
            Text("$n", style = Type.number(13), color = Color.White)
        }
        Text(text, style = Type.callout, color = DM.ink2)
    }
}

/** What the pool of sharing drivers holds now. */
@Composable
private fun ColumnScope.AllDrivers() {
    val pool by PoolSync.averages.collectAsState()
    // The driver count is the largest count across the periods, not their sum: periods with 4 and
    // 7 drivers show 7. It is 0 when the pool or its periods are null.
    val drivers = pool?.periods?.maxOfOrNull { it.drivers } ?: 0
    // The ride count comes only from the period whose name is "all", and is 0 when there is no
    // such period.
    val rides = pool?.periods?.firstOrNull { it.period == "all" }?.trips ?: 0
    SectionTitle("The pool")
    // A null pool selects the empty-pool message; otherwise the two counts above are shown.
    Text(
        if (pool == null) "Nothing from the pool yet. Share your data to see all drivers' figures."
        else "$drivers drivers share · $rides timed rides in the last 90 days",
        style = Type.callout, color = DM.ink2,
    )
}
