package com.zalvivan.earnings.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.zalvivan.earnings.JobRecord

/** The offer's stated terms as key/value rows, the optional ones shown only when present. */
@Composable
internal fun LazyItemScope.OfferTermsCard(j: JobRecord, buffer: Double) =
    DMCard { OfferTermsContent(j, buffer) }
