/*
 * Sorts live rows by bytesPerSecond, highest rate first.
 */
package com.velvinor.hotspot.usage

import kotlin.comparisons.compareValues

/** Fastest first. */
internal class LiveRowRateDescending : Comparator<LiveRow> {
    /**
     * Passing b before a reverses natural order; equal rates compare as zero.
     */
    override fun compare(a: LiveRow, b: LiveRow): Int =
        compareValues(b.bytesPerSecond, a.bytesPerSecond)
}
