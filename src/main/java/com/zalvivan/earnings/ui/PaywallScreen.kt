/*
 * Shows a subscription offer screen in Compose, driven by three PlayBilling state flows: active
 * closes the screen, products decides whether the trial wording appears, and problem adds an error
 * line. The chosen plan id is held in remembered local state. Tapping a plan card changes it, and
 * the main button hands it to PlayBilling.buy along with the current Activity. Every price shown
 * goes through the private price helper, which falls back to fixed strings when the store has no
 * price. Restore runs PlayBilling.refresh in a coroutine scope tied to this composition.
 */
package com.zalvivan.earnings.ui

import android.app.Activity
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalvivan.earnings.PlayBilling
import kotlinx.coroutines.launch

/**
 * The Paywall: a monthly or weekly subscription, offered with a 3-day free
 * trial while Play shows one.
 */
@Composable
fun PaywallScreen(onClose: () -> Unit) {
    // Used only by the main button, which casts it to Activity. If the context is not an Activity,
    // the tap does nothing.
    val context = LocalContext.current
    val uriHandler = LocalUriHandler.current
    val scope = rememberCoroutineScope()
    // collectAsState recomposes the screen on each emission. If restoring or buying sets active to
    // true, the LaunchedEffect below calls onClose.
    val active by PlayBilling.active.collectAsState()
    val products by PlayBilling.products.collectAsState()
    val problem by PlayBilling.problem.collectAsState()

    // Holds a product id, not a label, and starts on monthly. Every branch below tests only for
    // "mate_monthly", so any other id is treated as weekly.
    var plan by remember { mutableStateOf("mate_monthly") }

    // The moment the driver is subscribed, get out of the way.
    LaunchedEffect(active) { if (active) onClose() }

    // Describes the selected plan, so the button and the small print track the highlighted card
    // rather than a fixed period.
    val period = if (plan == "mate_monthly") "a month" else "a week"
    // Until Play has loaded the plans, assume the trial is on offer; once they
    // are loaded, only show it if the selected plan offers one.
    val trialLive = products.isEmpty() || PlayBilling.trialOffered(plan)

    // Scrolls vertically so the whole offer, down to the policy link, stays reachable on short
    // screens.
    Column(
        Modifier
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp, vertical = 20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Dismisses without buying. It sits first so the way out is visible before any scrolling.
        DMButton("Not now", kind = ButtonKind.QUIET, height = 40.dp, onClick = onClose)
        Text(
            if (trialLive) "Try Mate free for 3 days" else "Keep using Mate",
            style = Type.title.copy(fontSize = 28.sp),
            color = DM.ink,
            textAlign = TextAlign.Center,
        )

        // What Mate is FOR.
        Column(
            Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            listOf(
                "Take it or Skip on every offer",
                "£ per hour and £ per mile in a second",
                "When to drive and what to accept",
            ).forEach {
                Text("✓  $it", style = Type.callout, color = DM.ink)
            }
        }

        // Each pair is a product id and its label. Unselected cards get a border in the surface
        // colour, so they keep the same size and only the accent border marks the selection.
        listOf(
            "mate_monthly" to "Monthly",
            "mate_weekly" to "Weekly",
        ).forEach { (id, label) ->
            val selected = plan == id
            Row(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(16.dp))
                    .background(DM.surface)
                    .border(BorderStroke(2.dp, if (selected) DM.accent else DM.surface), RoundedCornerShape(16.dp))
                    .clickable { plan = id }
                    .padding(16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Weight 1f takes all the width left over, which pushes the price column to the
                // right edge.
                Column(Modifier.weight(1f)) {
                    Text(
                        label + if (id == "mate_monthly") "   BEST VALUE" else "",
                        style = Type.headline, color = DM.ink,
                    )
                    Text(
                        if (id == "mate_monthly") "Half the price of weekly" else "Pay week by week",
                        style = Type.footnote,
                        color = DM.ink3,
                    )
                }
                Column(horizontalAlignment = Alignment.End) {
                    // Shows the store price once PlayBilling has one, otherwise the fallback from
                    // price below.
                    Text(price(id), style = Type.number(20), color = DM.ink)
                    Text(
                        if (id == "mate_monthly") "a month" else "a week",
                        style = Type.footnote,
                        color = DM.ink3,
                    )
                }
            }
        }

        // Without a trial, the label states the charge. For example, weekly selected with no store
        // price reads "Subscribe for £2.49 a week".
        DMButton(
            if (trialLive) "Start my 3 free days" else "Subscribe for ${price(plan)} $period",
            kind = ButtonKind.GO,
        ) {
            (context as? Activity)?.let { PlayBilling.buy(it, plan) }
        }

        Text(
            // State exactly what will be charged once the trial ends. (If the
            // trial never showed, don't promise one.)
            if (trialLive)
                "3 days free, then ${price(plan)} $period. Cancel any time in " +
                    "Google Play and you won't be charged."
            else
                "${price(plan)} $period. Cancel any time in Google Play.",
            style = Type.footnote,
            color = DM.ink2,
            textAlign = TextAlign.Center,
        )

        // Any problem reported by the billing flow.
        problem?.let {
            // Shown only while problem is non-null, so a cleared problem removes the line.
            Text(
                it,
                style = Type.footnote,
                color = DM.alert,
                textAlign = TextAlign.Center,
            )
        }

        // Lets the driver restore purchases, e.g. on a new phone.
        DMButton("Restore purchases", kind = ButtonKind.QUIET, height = 40.dp) {
            // The scope comes from rememberCoroutineScope, so the refresh is cancelled if the
            // paywall leaves the composition first.
            scope.launch { PlayBilling.refresh() }
        }

        // How the renewal works and how to cancel.
        Text(
            "The subscription renews automatically until you cancel. " +
                "Manage or cancel it in Google Play › Payments & subscriptions.",
            style = Type.footnote.copy(fontSize = 11.sp),
            color = DM.ink3,
            textAlign = TextAlign.Center,
        )

        // Opens the policy page through the platform URI handler, outside the billing flow.
        Text(
            "Privacy Policy",
            style = Type.footnote,
            color = DM.accentInk,
            modifier = Modifier.clickable { uriHandler.openUri("https://app-maker.example/mate/privacy") },
        )
    }
}

/**
 * Falls back when PlayBilling.price returns null, for example before products load. "mate_monthly"
 * gives "£4.99" and any other id gives "£2.49".
 */
private fun price(plan: String): String =
    PlayBilling.price(plan)
        ?: if (plan == "mate_monthly") "£4.99" else "£2.49"
