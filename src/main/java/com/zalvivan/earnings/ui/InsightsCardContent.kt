/*
 * Draws a week heatmap card inside a caller's Column: a title, a row of day headers, one row per
 * shown hour with a coloured cell for each day, and a legend. Cells come from ins.grid(), indexed
 * as [day][hour], and each is coloured by ins.verdict against target. Tapping a cell that has data
 * writes it into the shared selected state, which the caller reads. allDrivers only switches the
 * title text. Content must be called from a ColumnScope because it places its rows with weight.
 */
package com.zalvivan.earnings.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalvivan.earnings.Insights
import java.util.Locale

/** Week heatmap card: per-hour verdict for each day, with a legend. */
class InsightsCardContent(
    private val target: Double,
    private val ins: Insights,
    private val allDrivers: MutableState<Boolean>,
    private val selected: MutableState<Insights.Cell?>,
) {
    @Composable
    fun ColumnScope.Content() {
        SectionTitle(
            if (allDrivers.value) "All drivers' week" else "Your week",
            "Middle offer £/hr each hour vs your £%.2f minimum. Tap an hour.".format(Locale.UK, target),
        )

        // remember is keyed on ins, so the grid is rebuilt only when a different Insights instance
        // arrives, not on every recomposition.
        val grid = remember(ins) { ins.grid() }
        // Hours run from 5 through 23 and then 0 through 4, so the small hours after midnight sit
        // at the bottom of the evening they belong to.
        val shown = (5..23).toList() + (0..4).toList()
        // Trim leading and trailing hours that have no data on any day.
        val busy = shown.filter { h -> (0..6).any { grid[it][h].count > 0 } }
        // Rows are a contiguous slice of shown, so empty hours between busy ones stay visible. For
        // example, busy = [7, 22, 1] gives indices 2 and 20 and rows 7..23, 0, 1. With no data at
        // all there are no hour rows, but the headers and legend still draw.
        val rows = if (busy.isEmpty()) emptyList() else {
            val i0 = shown.indexOf(busy.first())
            val i1 = shown.indexOf(busy.last())
            shown.subList(i0, i1 + 1)
        }
        // The header whose index equals this value is tinted with the accent ink.
        val today = Insights.day(System.currentTimeMillis())

        Row(horizontalArrangement = Arrangement.spacedBy(3.dp)) {
            // This spacer matches the 38dp hour-label column, so the day headers line up over the
            // cell columns.
            Box(Modifier.width(38.dp))
            for (i in 0..6) {
                Text(
                    Insights.dayNames[i], Modifier.weight(1f),
                    color = if (i == today) DM.accentInk else DM.ink3,
                    style = Type.caption, textAlign = TextAlign.Center,
                )
            }
        }
        Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
            for (h in rows) {
                Row(horizontalArrangement = Arrangement.spacedBy(3.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        Insights.hourLabel(h), Modifier.width(38.dp),
                        color = DM.ink3, fontSize = 10.sp, textAlign = TextAlign.End,
                    )
                    for (d in 0..6) {
                        val cell = grid[d][h]
                        val v = ins.verdict(cell, target)
                        val mid = ins.medianHourly(cell)
                        // Any verdict other than the three named ones falls to the else branch,
                        // which splits on data: cells with samples get surface2 and cells without
                        // get surface.
                        val fill = when (v) {
                            Insights.Verdict.WORK -> DM.accent
                            Insights.Verdict.MAYBE -> MaybeFill
                            Insights.Verdict.STAY_HOME -> DM.surface3
                            else -> if (cell.count > 0) DM.surface2 else DM.surface
                        }
                        Box(
                            Modifier
                                .weight(1f).height(22.dp)
                                .clip(RoundedCornerShape(5.dp))
                                .background(fill)
                                .border(
                                    if (v == Insights.Verdict.UNKNOWN) 1.dp else 0.dp,
                                    DM.line, RoundedCornerShape(5.dp),
                                )
                                .clickable(enabled = cell.count > 0) { selected.value = cell },
                            contentAlignment = Alignment.Center,
                        ) {
                            // toInt truncates the median, so 14.9 shows as 14. Text is white only
                            // on the WORK accent fill.
                            if (mid != null) Text(
                                mid.toInt().toString(),
                                color = when (v) {
                                    Insights.Verdict.WORK -> Color.White
                                    Insights.Verdict.UNKNOWN -> DM.ink4
                                    else -> DM.ink
                                },
                                fontSize = 10.sp,
                            )
                        }
                    }
                }
            }
        }

        // The legend colours repeat the fill mapping above, so a change to one needs the same
        // change to the other.
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            Legend(DM.accent, "Work")
            Legend(MaybeFill, "Maybe")
            Legend(DM.surface3, "Stay home")
            Legend(DM.surface, "Too few", true)
        }

    }
}
