package com.zalvivan.earnings.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** Small "‹ Offers" link at the top of the offer detail page. */
@Composable
internal fun LazyItemScope.OfferBackLink(back: () -> Unit) {
    Gap(8)
    Text(
        "‹ Offers",
        style = Type.callout,
        color = DM.accentInk,
        modifier = Modifier.clickable(onClick = back),
    )
}
