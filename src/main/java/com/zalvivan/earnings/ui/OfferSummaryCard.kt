package com.zalvivan.earnings.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.zalvivan.earnings.JobRecord

/** The offer's headline fact: fare, full date/time, product + tag pills. */
@Composable
internal fun LazyItemScope.OfferSummaryCard(j: JobRecord) = DMCard { OfferSummaryContent(j) }
