package com.zalvivan.earnings.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zalvivan.earnings.Insights
import com.zalvivan.earnings.PoolSync
import com.zalvivan.earnings.Settings
import com.zalvivan.earnings.Store
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** The Insights tab: when and where to work, and how long trips really take. */
@Composable
fun InsightsScreen(onRecommendations: () -> Unit) {
    val settings = Store.settings.collectAsState()
    val jobs = Store.jobs.collectAsState()
    val shifts = Store.shifts.collectAsState()
    val poolJobs by PoolSync.jobs.collectAsState()
    val poolShifts by PoolSync.shifts.collectAsState()
    val allDrivers = remember { mutableStateOf(false) }
    val selected = remember { mutableStateOf<Insights.Cell?>(null) }
    val buffer = settings.value.timeBufferPercent
    val target = settings.value.minHourlyRate
    val ins = remember(allDrivers.value, jobs.value, shifts.value, poolJobs, poolShifts, buffer) {
        if (allDrivers.value) Insights(poolJobs, poolShifts, buffer) else Insights(jobs.value, shifts.value, buffer)
    }

    Column(
        Modifier
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text("Insights", style = Type.title, color = DM.ink)
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Chip("You", !allDrivers.value) { allDrivers.value = false }
            Chip("All drivers", allDrivers.value) { allDrivers.value = true }
        }
        when {
            allDrivers.value && !settings.value.shareData -> DMCard(content = InsightsScreenSingletons.shareDataLambda)
            ins.all.isEmpty() -> DMCard(content = InsightsScreenSingletons.noOffersLambda)
            else -> Analyses(ins, target, allDrivers, selected, settings)
        }
        DMCard { with(SmartMinimumsSection(settings, jobs, shifts)) { Content() } }
        DMButton("Recommendations", kind = ButtonKind.SOFT, onClick = onRecommendations)
        Gap(8)
    }

    selected.value?.let { cell -> HourDialog(ins, cell, target) { selected.value = null } }
}

@Composable
private fun Analyses(
    ins: Insights,
    target: Double,
    allDrivers: MutableState<Boolean>,
    selected: MutableState<Insights.Cell?>,
    settings: State<Settings>,
) {
    DMCard { with(InsightsCardContent(target, ins, allDrivers, selected)) { Content() } }

    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        Stat(
            "Per online hour",
            ins.earningsPerOnlineHour?.let { money(it) } ?: "—",
            Modifier.weight(1f),
            detail = "completed trips over shift time",
        )
        DMCard(Modifier.weight(1f), padding = 16.dp) { TimeBufferContent(ins.suggestedBuffer, ins, settings) }
    }
    Stat(
        "Offers taken",
        "${ins.takenCount} of ${ins.trackedOutcomes}",
        detail = "${ins.passedCount} passed, of the offers tracked",
    )

    DMCard {
        val today = Insights.day(System.currentTimeMillis())
        SectionTitle("Today, ${Insights.dayNamesLong[today]}")
        ins.blocks(today, target).forEach { b ->
            KV("${b.label} · ${b.verdict.label}", b.medianHourly?.let { "${money(it)}/hr" } ?: "—")
        }
    }

    DMCard {
        SectionTitle("Best hours", "Highest middle £/hr, ${Insights.MIN_OFFERS}+ offers")
        val best = ins.bestHours()
        if (best.isEmpty()) Text("Not enough offers yet.", style = Type.callout, color = DM.ink3)
        best.forEach { c ->
            KV("${Insights.dayNames[c.day ?: 0]} ${Insights.hourLabel(c.hour)} · ${c.count} offers",
                "${money(ins.medianHourly(c) ?: 0.0)}/hr")
        }
    }

    listOf(
        "Pickup areas" to ins.pickupAreas(),
        "Drop-off areas" to ins.dropoffAreas(),
        "Products" to ins.products(),
    ).forEach { (title, groups) ->
        if (groups.isNotEmpty()) DMCard {
            SectionTitle(title)
            groups.take(6).forEach { g ->
                KV("${g.name} · ${g.offers} offers",
                    "${money(g.medianHourly)}/hr" + (g.medianPPM?.let { " · ${money(it)}/mi" } ?: ""))
            }
        }
    }

    DMCard {
        SectionTitle("Real trip times", "Middle of your timed trips: app's time → real time")
        val rows = listOf("Whole job" to ins.wholeTiming, "Drive to pickup" to ins.driveTiming, "Trip" to ins.tripTiming) +
            ins.timingByPeriod()
        if (ins.wholeTiming == null) Text("No timed trips yet.", style = Type.callout, color = DM.ink3)
        rows.forEach { (label, t) ->
            if (t != null) KV("$label · ${t.trips} trips", "${mins(t.quoted)} → ${mins(t.real)} (+${t.bufferPct.toInt()}%)")
        }
        ins.medianWait?.let { KV("Wait at pickup", mins(it)) }
    }
}

/** One hour of the week: its offers, middle £/hr and £/mi, offers per online hour and verdict. */
@Composable
private fun HourDialog(ins: Insights, cell: Insights.Cell, target: Double, onDone: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDone,
        confirmButton = { TextButton(onClick = onDone, content = InsightsScreenSingletons.doneLambda) },
        title = { Text("${Insights.dayNamesLong[cell.day ?: 0]} ${Insights.hourLabel(cell.hour)}") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(ins.verdict(cell, target).label, style = Type.headline, color = DM.ink)
                KV("Offers", "${cell.count}")
                KV("Middle £ per hour", ins.medianHourly(cell)?.let { money(it) } ?: "—")
                KV("Middle £ per mile", ins.medianPPM(cell)?.let { money(it) } ?: "—")
                KV("Offers per online hour", cell.offersPerOnlineHour?.let { "%.1f".format(Locale.UK, it) } ?: "—")
                val clock = SimpleDateFormat("d MMM HH:mm", Locale.UK)
                cell.offers.sortedByDescending { it.date }.take(5).forEach {
                    Text("${clock.format(Date(it.date))}  ${money(it.fare)}  ${money(ins.hourly(it))}/hr",
                        style = Type.footnote, color = DM.ink2)
                }
            }
        },
    )
}
