package com.velvinor.hotspot.usage

import android.app.usage.NetworkStats
import android.app.usage.NetworkStatsManager
import android.content.Context
import android.net.ConnectivityManager

/**
 * Reads per-app Wi-Fi traffic from the platform's [NetworkStatsManager]. Every read needs the
 * Usage-access grant ([UsageAccess.hasUsageAccess]); without it, or when the platform refuses a
 * query, the reader returns no figures instead of throwing. Reads block on a
 * system call, so callers run them off the main thread.
 */
class WifiUsageReader(context: Context) {

    private val appContext = context.applicationContext
    private val stats = appContext.getSystemService(Context.NETWORK_STATS_SERVICE) as? NetworkStatsManager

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

    /** The stats service, or null while Usage access is not granted. */
    private fun readableManager(): NetworkStatsManager? =
        stats?.takeIf { UsageAccess.hasUsageAccess(appContext) }

    private companion object {
        /**
         * The legacy network type the stats queries take; its value equals
         * NetworkCapabilities.TRANSPORT_WIFI.
         */
        @Suppress("DEPRECATION")
        const val WIFI = ConnectivityManager.TYPE_WIFI
    }
}
