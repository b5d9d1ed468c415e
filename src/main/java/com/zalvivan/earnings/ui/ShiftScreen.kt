/*
 * Draws the Shift tab as one scrolling column of cards, and each card redraws when the Store flow
 * it collects changes. The top card shows the open shift, with its start time, elapsed hours and
 * minutes, and the offers since it began, plus an End shift button. When no shift is open it shows
 * a Start shift button instead, which calls Store.beginShift only if PlayBilling reports an active
 * subscription and otherwise passes control to onPaywall. Below that, the offer card prefers the
 * live offer over the last one. The reader setup card appears only while the reader is
 * disconnected.
 */
package com.zalvivan.earnings.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zalvivan.earnings.PlayBilling
import com.zalvivan.earnings.Store
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** The Shift tab: start and end a shift, the offer on screen, and how to set the reader up. */
@Composable
fun ShiftScreen(onPaywall: () -> Unit) {
    val settings by Store.settings.collectAsState()
    val shifts by Store.shifts.collectAsState()
    val jobs by Store.jobs.collectAsState()
    val live by Store.liveOffer.collectAsState()
    val last by Store.lastOffer.collectAsState()
    val connected by Store.readerConnected.collectAsState()

    Column(
        Modifier
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        logoLambda()

        DMCard {
            // The open shift is the latest record with no end. The card also needs
            // settings.shiftActive, so if the flag and an unended record disagree, the card shows
            // Off shift.
            val open = shifts.lastOrNull { it.end == null }
            if (settings.shiftActive && open != null) {
                // Whole minutes of the open shift, split below into hours and leftover minutes, so
                // 125 shows as 2 h 5 min.
                val minutes = open.durationMs() / 60_000
                // The offer count takes every job dated at or after the shift's start.
                SectionTitle(
                    "On shift",
                    "Since ${SimpleDateFormat("HH:mm", Locale.UK).format(Date(open.start))} · " +
                        "${minutes / 60} h ${minutes % 60} min · ${jobs.count { it.date >= open.start }} offers",
                )
                DMButton("End shift", kind = ButtonKind.DANGER) { Store.endShift() }
            } else {
                SectionTitle("Off shift", "Offers are read only while you're on shift.")
                DMButton("Start shift", kind = ButtonKind.GO) {
                    // A shift needs a subscription.
                    if (PlayBilling.active.value) Store.beginShift() else onPaywall()
                }
            }
        }

        (live ?: last)?.let { offer ->
            val score = offer.score
            DMCard {
                SectionTitle(if (live != null) "Offer on screen" else "Last offer")
                Text(money(score.fare), style = Type.number(40), color = DM.ink)
                Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                    Text("${money(score.hourlyRate)}/hr", style = Type.number(20), color = DM.ink)
                    // The per-mile figure is left out of the row when poundsPerMile is null.
                    score.poundsPerMile?.let { Text("${money(it)}/mi", style = Type.number(20), color = DM.ink) }
                }
                // The badge depends only on score.isWorthIt, whether the offer is live or the last
                // one.
                if (score.isWorthIt) DMBadge("Take it", DM.ok, DM.ok.copy(alpha = 0.12f))
                else DMBadge("Skip", DM.alert, DM.alert.copy(alpha = 0.12f))
            }
        }

        // connected follows Store.readerConnected, which becomes true once the reader service has
        // connected.
        if (!connected) DMCard { OverlaySetup() }

        DMCard(content = howItWorksLambda)

        legalAndContactLambda()
        Gap(8)
    }
}
