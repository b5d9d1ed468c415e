package com.zalvivan.earnings.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.zalvivan.earnings.JobRecord

/** Pick-up and drop-off addresses with ● pickup / ■ dropoff markers. */
@Composable
internal fun LazyItemScope.OfferRouteCard(j: JobRecord) = DMCard { OfferRouteContent(j) }
