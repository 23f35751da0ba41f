/*
 * Sorts map entries of any key type by their Long value, largest first.
 */
package com.velvinor.hotspot.usage

import kotlin.comparisons.compareValues

/** Largest value first. */
internal class UsageEntryValueDescending :
    Comparator<Map.Entry<*, Long>> {
    /**
     * Keys are ignored, so entries with equal values compare as zero.
     */
    override fun compare(a: Map.Entry<*, Long>, b: Map.Entry<*, Long>): Int =
        compareValues(b.value, a.value)
}
