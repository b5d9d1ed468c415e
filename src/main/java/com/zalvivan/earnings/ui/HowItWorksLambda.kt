/*
 * Defines one reusable column-scoped composable lambda that draws a section title above four
 * numbered help steps.
 */
package com.zalvivan.earnings.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

/**
 * As a top-level value it is created once, so every caller receives the same lambda instance.
 */
internal val howItWorksLambda: @Composable ColumnScope.() -> Unit = {
    SectionTitle("How it works")
    Help(1, "Turn on “Mate offer reader” once (the Shift tab shows how).")
    Help(2, "Tap Start shift, then open your ride app. The floating box shows £/hr, £/mi and Take it / Skip. Drag it anywhere.")
    Help(3, "Every offer is saved with its pickup, drop-off and what happened to it.")
    Help(4, "Insights builds your schedule: when to work, where, and what to charge.")
}
