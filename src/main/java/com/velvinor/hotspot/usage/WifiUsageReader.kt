package com.velvinor.hotspot.usage

import android.app.usage.NetworkStats
import android.app.usage.NetworkStatsManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

/**
 * Reads per-app Wi-Fi traffic from the platform's [NetworkStatsManager]. Every read needs the
 * Usage-access grant ([UsageAccess.hasUsageAccess]); without it, or when the platform refuses a
 * query, the readers return empty or zero figures instead of throwing. Reads block on a
 * system call, so callers run them off the main thread.
 */
class WifiUsageReader(context: Context) {

    private val appContext = context.applicationContext
    private val stats = appContext.getSystemService(Context.NETWORK_STATS_SERVICE) as? NetworkStatsManager
    private val connectivity = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager

    /** True while the active network goes over Wi-Fi. */
    fun wifiConnected(): Boolean = runCatching {
        val cm = connectivity ?: return false
        val network = cm.activeNetwork ?: return false
        cm.getNetworkCapabilities(network)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
    }.getOrDefault(false)

    /** Wi-Fi traffic per uid between [start] and [end] (epoch millis), summed over all states and tags. */
    fun usageByApp(start: Long, end: Long): Map<Int, AppUsage> {
        val manager = readableManager() ?: return emptyMap()
        if (end <= start) return emptyMap()
        val down = HashMap<Int, Long>()
        val up = HashMap<Int, Long>()
        runCatching {
            val result: NetworkStats = manager.querySummary(WIFI, null, start, end) ?: return emptyMap()
            try {
                val bucket = NetworkStats.Bucket()
                while (result.hasNextBucket()) {
                    result.getNextBucket(bucket)
                    val uid = bucket.uid
                    down[uid] = (down[uid] ?: 0L) + bucket.rxBytes
                    up[uid] = (up[uid] ?: 0L) + bucket.txBytes
                }
            } finally {
                result.close()
            }
        }.onFailure { return emptyMap() }
        return down.keys.associateWith { uid -> AppUsage(uid, down[uid] ?: 0L, up[uid] ?: 0L) }
    }

    /** Traffic of each of [uids] over [window]; uids without traffic are absent. */
    fun usageForUids(uids: List<Int>, window: UsageWindow): Map<Int, AppUsage> {
        val wanted = uids.toSet()
        return usageByApp(window.fromMillis, window.toMillis).filterKeys { it in wanted }
    }

    /** One bucket per column of [window] for each of [uids], zeros where nothing was used. */
    fun historyForUids(uids: List<Int>, window: UsageWindow): Map<Int, List<UsageBucket>> {
        val wanted = uids.distinct()
        val out = wanted.associateWith { ArrayList<UsageBucket>(window.columns) }
        for ((colStart, colEnd) in columnRanges(window.fromMillis, window.toMillis, window.columns, window.columnWidthMillis)) {
            val byUid = if (colStart < System.currentTimeMillis()) usageByApp(colStart, colEnd) else emptyMap()
            for (uid in wanted) {
                val u = byUid[uid]
                out.getValue(uid).add(UsageBucket(colStart, colEnd, u?.downloadBytes ?: 0L, u?.uploadBytes ?: 0L))
            }
        }
        return out
    }

    /**
     * Cumulative per-uid counters from the start of [nowMs]'s day up to [nowMs]. The live view
     * diffs two consecutive samples, so only the growth between ticks matters.
     */
    fun liveSample(nowMs: Long): Map<Int, AppUsage> =
        usageByApp(UsageWindow.startOfDay(nowMs), nowMs)

    /**
     * Chart buckets from [from] to [to] in [columns] columns of [columnWidthMillis]: one app's
     * traffic when [uid] is given, otherwise the whole user's Wi-Fi traffic. Columns that start
     * in the future read as zeros without a query.
     */
    fun series(
        from: Long,
        to: Long,
        columns: Int,
        uid: Int? = null,
        columnWidthMillis: Long,
    ): List<UsageBucket> {
        val now = System.currentTimeMillis()
        return columnRanges(from, to, columns, columnWidthMillis).map { (colStart, colEnd) ->
            val usage = when {
                colStart >= now -> null
                uid != null -> usageByApp(colStart, colEnd)[uid]
                else -> userTotal(colStart, colEnd)
            }
            UsageBucket(colStart, colEnd, usage?.downloadBytes ?: 0L, usage?.uploadBytes ?: 0L)
        }
    }

    /**
     * The uid of the app whose screen came to the front last in the hour before [nowMs], from the
     * usage events the same grant opens; null without the grant or any such event.
     */
    fun foregroundUid(nowMs: Long): Int? = runCatching {
        val usage = appContext.getSystemService(Context.USAGE_STATS_SERVICE) as? UsageStatsManager ?: return null
        if (!UsageAccess.hasUsageAccess(appContext)) return null
        val events = usage.queryEvents(nowMs - 3_600_000L, nowMs)
        val event = UsageEvents.Event()
        var pkg: String? = null
        while (events.hasNextEvent()) {
            events.getNextEvent(event)
            if (event.eventType == UsageEvents.Event.ACTIVITY_RESUMED) pkg = event.packageName
        }
        pkg?.let { appContext.packageManager.getApplicationInfo(it, 0).uid }
    }.getOrNull()

    /** Total bytes (both directions) that [uid] moved over Wi-Fi from [from] to [now]. */
    fun totalForUid(uid: Int, from: Long, now: Long): Long =
        usageByApp(from, now)[uid]?.totalBytes ?: 0L

    /** The whole user's Wi-Fi traffic over one range, as a uid -1 total. */
    private fun userTotal(start: Long, end: Long): AppUsage? {
        val manager = readableManager() ?: return null
        if (end <= start) return null
        return runCatching {
            manager.querySummaryForUser(WIFI, null, start, end)
                ?.let { AppUsage(-1, it.rxBytes, it.txBytes) }
        }.getOrNull()
    }

    /** The stats service, or null while Usage access is not granted. */
    private fun readableManager(): NetworkStatsManager? =
        stats?.takeIf { UsageAccess.hasUsageAccess(appContext) }

    /** Start and end of each column, the last one clipped to [to]. */
    private fun columnRanges(from: Long, to: Long, columns: Int, width: Long): List<Pair<Long, Long>> {
        if (columns <= 0 || width <= 0L) return emptyList()
        return (0 until columns).map { i ->
            val s = from + i * width
            s to minOf(s + width, maxOf(to, s))
        }
    }

    private companion object {
        /**
         * The legacy network type the stats queries take; its value equals
         * NetworkCapabilities.TRANSPORT_WIFI.
         */
        @Suppress("DEPRECATION")
        const val WIFI = ConnectivityManager.TYPE_WIFI
    }
}
