package com.velvinor.hotspot.usage

/** Primary order supplies `base`; ties sort newest [LiveRow.lastActiveAt] first. */
internal class ThenByLastActiveComparator(private val base: Comparator<LiveRow>) : Comparator<LiveRow> {
    override fun compare(a: LiveRow, b: LiveRow): Int {
        val primary = base.compare(a, b)
        // Arguments swapped so the later lastActiveAt sorts first on ties.
        return if (primary != 0) primary else b.lastActiveAt.compareTo(a.lastActiveAt)
    }
}
