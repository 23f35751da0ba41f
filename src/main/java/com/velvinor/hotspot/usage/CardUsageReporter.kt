package com.velvinor.hotspot.usage

import android.content.Context
import com.velvinor.hotspot.data.network.ApiClient
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Sends a hotspot card's tally ([CardUsageTally]) per app and per day to the platform, so the
 * network that sold the card can show where its balance went (its card-usage page reads it
 * back). At most one report per card every 15 minutes; a failed send is retried on the next call.
 */
object CardUsageReporter {
    private const val PREFS = "velvinor_card_report"
    private const val INTERVAL_MILLIS = 15 * 60_000L

    suspend fun reportIfDue(
        context: Context,
        apiClient: ApiClient,
        accessToken: String?,
        username: String,
        catalog: AppCatalog,
    ) {
        if (accessToken == null) return
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        if (now - prefs.getLong(username, 0L) < INTERVAL_MILLIS) return
        val totals = CardUsageTally.totals(context, username) ?: return
        val apps = totals.byUid.values.filter { it.totalBytes > 0L }.map {
            mapOf(
                "package" to (catalog.packagesFor(it.uid).firstOrNull() ?: ""),
                "label" to catalog.labelForUid(it.uid),
                "download_bytes" to it.downloadBytes.toString(),
                "upload_bytes" to it.uploadBytes.toString(),
            )
        }
        val dayFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        val days = CardUsageTally.daily(context, username, totals.firstSeenMillis, totals.lastSeenMillis)
            .filter { it.totalBytes > 0L }
            .map { mapOf("day" to dayFormat.format(Date(it.startMillis)), "total_bytes" to it.totalBytes.toString()) }
        apiClient.request<Any>(
            "/card-usage/report",
            mapOf("username" to username, "apps" to apps, "days" to days),
            accessToken,
            responseType = Any::class.java,
        )
        prefs.edit().putLong(username, now).apply()
    }
}
