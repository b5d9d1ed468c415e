/*
 * Holds the Insights screen's fixed content as composable lambdas on one object, so each is
 * created once and passed by reference: an empty-state message, a Done label and a data-sharing
 * opt-in card.
 */
package com.zalvivan.earnings.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.zalvivan.earnings.PoolSync
import com.zalvivan.earnings.Store

internal object InsightsScreenSingletons {
    /**
     * Muted callout text for when no offers are stored yet.
     */
    val noOffersLambda: @Composable ColumnScope.() -> Unit = {
        Text(
            "No offers yet. Start a shift and every offer will be analysed here.",
            style = Type.callout,
            color = DM.ink3,
        )
    }
    /**
     * Row-scoped, so it fits content slots that expect a RowScope receiver.
     */
    val doneLambda: @Composable RowScope.() -> Unit = { Text("Done") }
    /**
     * Three privacy notes sit above the button, whose click first sets shareData to true through
     * Store.updateSettings and only then calls PoolSync.run, so the setting change is issued
     * before the sync starts.
     */
    val shareDataLambda: @Composable ColumnScope.() -> Unit = {
        SectionTitle(
            "See every driver's data",
            "Best times, areas and real trip times from all Mate drivers, not just you.",
        )
        Text(
            "🔒 Only postcode areas are shared, never pickup or drop-off addresses.",
            style = Type.footnote, color = DM.ink2,
        )
        Text(
            "👤 Anonymous: no name, number or account, just a random device id.",
            style = Type.footnote, color = DM.ink2,
        )
        Text(
            "↺ You can switch it off any time in Settings.",
            style = Type.footnote, color = DM.ink2,
        )
        DMButton(
            "Share my data and see all drivers",
            onClick = {
                Store.updateSettings { it.copy(shareData = true) }
                PoolSync.run()
            },
            height = 52.dp,
        )
    }
}
