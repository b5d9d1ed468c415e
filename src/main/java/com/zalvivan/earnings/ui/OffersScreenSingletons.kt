/*
 * Holds two fixed LazyItemScope lambdas for the offers list: a Gap(24) spacer and a heading.
 */
package com.zalvivan.earnings.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object OffersScreenSingletons {
    val spacerLambda: @Composable LazyItemScope.() -> Unit = { Gap(24) }
    /**
     * Gap(8) comes first, separating the heading from the item above.
     */
    val offersTitleLambda: @Composable LazyItemScope.() -> Unit = {
        Gap(8)
        Text("Offers", style = Type.title, color = DM.ink)
    }
}
