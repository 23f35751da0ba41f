package com.velvinor.hotspot.monitor

import android.content.Context

/**
 * Which alert ids have already been announced.
 *
 * Only the [MAX_REMEMBERED] most recent ids are kept.
 */
internal object AnnouncedAlerts {

    private const val PREFS = "velvinor_announced_alerts"
    private const val KEY_IDS = "announced_ids"
    private const val MAX_REMEMBERED = 200
    /**
     * Ids containing a comma would split into separate ids when read back.
     */
    private const val SEPARATOR = ","

    /** Ids in [ids] never announced before. */
    fun unannounced(context: Context, ids: List<String>): List<String> {
        val announced = read(context).toHashSet()
        // Blank ids are never reported as unannounced.
        return ids.filter { it.isNotBlank() && it !in announced }
    }

    /** Remember [ids] as announced (most recent first, capped). */
    fun remember(context: Context, ids: List<String>) {
        if (ids.isEmpty()) return
        // New ids go first. distinct() keeps the first copy, so a repeated id moves to the front,
        // and take() drops the oldest beyond 200.
        val merged = (ids + read(context)).distinct().take(MAX_REMEMBERED)
        prefs(context).edit().putString(KEY_IDS, merged.joinToString(SEPARATOR)).apply()
    }

    /** Whether any ids have ever been remembered on this device. */
    fun hasLookedBefore(context: Context): Boolean =
        prefs(context).contains(KEY_IDS)

    private fun read(context: Context): List<String> {
        val raw = prefs(context).getString(KEY_IDS, null) ?: return emptyList()
        return raw.split(SEPARATOR).filter { it.isNotBlank() }
    }

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
