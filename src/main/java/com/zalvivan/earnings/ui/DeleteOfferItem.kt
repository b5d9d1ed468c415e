/*
 * Renders a quiet delete button for one offer in a lazy list; pressing it removes that job from
 * Store by id, runs the back callback, and a 24-unit gap follows.
 */
package com.zalvivan.earnings.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import com.zalvivan.earnings.JobRecord
import com.zalvivan.earnings.Store

@Composable
internal fun LazyItemScope.DeleteOfferItem(
    job: JobRecord,
    back: () -> Unit,
) {
    DMButton(
        "Delete this offer",
        kind = ButtonKind.QUIET,
        height = 44.dp,
        onClick =
            remember(job, back) {
                {
                    // Deletion runs before back(), so the job is already gone from Store when the
                    // caller navigates away.
                    Store.deleteJobs(setOf(job.id))
                    back()
                }
            },
    )
    Gap(24)
}
