/*
 * Orders job records by date, newest first.
 */
package com.zalvivan.earnings.ui

import com.zalvivan.earnings.JobRecord

import kotlin.comparisons.compareValues

private class DateDescendingComparator : Comparator<JobRecord> {
    /**
     * Swapping a and b reverses the ascending order of compareValues, so later dates come first.
     */
    override fun compare(a: JobRecord, b: JobRecord): Int = compareValues(b.date, a.date)
}
