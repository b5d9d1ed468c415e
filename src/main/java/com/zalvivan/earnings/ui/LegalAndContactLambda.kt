/*
 * Provides a column-scoped composable block that shows a non-affiliation footnote and two quiet
 * buttons opening the privacy and help pages through the platform URI handler.
 */
package com.zalvivan.earnings.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp

/**
 * The uri handler is read once during composition because the onClick lambdas run outside
 * composition and cannot read composition locals themselves.
 */
internal val legalAndContactLambda: @Composable ColumnScope.() -> Unit = {
    Text(
        "Mate isn't affiliated with or endorsed by any ride-hailing company.",
        style = Type.footnote,
        color = DM.ink3,
    )
    val uri = LocalUriHandler.current
    DMButton(
        "Privacy policy",
        kind = ButtonKind.QUIET,
        height = 40.dp,
        onClick = { uri.openUri("https://earnings-app.example/mate/privacy") },
    )
    DMButton(
        "Help and contact",
        kind = ButtonKind.QUIET,
        height = 40.dp,
        onClick = { uri.openUri("https://earnings-app.example/mate") },
    )
}
