/*
 * Wraps the Logo call and its title in a reusable column-scoped lambda.
 */
package com.zalvivan.earnings.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

internal val logoLambda: @Composable ColumnScope.() -> Unit = {
    Logo("Earnings tracker")
}
