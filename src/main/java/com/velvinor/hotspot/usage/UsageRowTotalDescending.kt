package com.velvinor.hotspot.usage

import kotlin.comparisons.compareValues

/** Heaviest first. */
internal class UsageRowTotalDescending : Comparator<UsageRow> {
    /**
     * Ties return zero, and sortedWith is stable, so tied rows keep their order.
     */
    override fun compare(a: UsageRow, b: UsageRow): Int =
        compareValues(b.downloadBytes + b.uploadBytes, a.downloadBytes + a.uploadBytes)
}
