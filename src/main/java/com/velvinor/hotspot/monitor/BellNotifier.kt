/*
 * Turns entries of the repository's bell feed into system notifications on one high-importance
 * channel. announceNew fetches the feed, asks AnnouncedAlerts which IDs are unannounced, posts a
 * few through notify, then records the whole feed as announced. markCurrentAsSeen records the feed
 * without posting anything. Each notification takes an ID from a rotating slot kept in
 * SharedPreferences, and its tap intent is chosen from the payload type.
 */
package com.velvinor.hotspot.monitor

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import com.velvinor.hotspot.MainActivity
import com.velvinor.hotspot.R
import com.velvinor.hotspot.data.HotspotRepository
import com.velvinor.hotspot.nav.DeepLinks

/**
 * Shows the backend bell feed as notifications. Seen IDs are kept in
 * [AnnouncedAlerts].
 */
object BellNotifier {

    private const val CHANNEL_ID = "usage_alerts"
    private const val PREFS = "velvinor_bell_notifier"
    private const val KEY_SLOT = "slot"
    private const val NOTIFICATION_ID_BASE = 4090
    /**
     * IDs cycle over NOTIFICATION_ID_BASE plus 0 to 7, so the ninth post reuses the ID from eight
     * posts earlier and replaces that notification if it is still shown.
     */
    private const val NOTIFICATION_SLOTS = 8
    private const val MAX_PER_CHECK = 3

    fun ensureChannel(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        manager(context)?.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                "تنبيهات الاستهلاك",
                NotificationManager.IMPORTANCE_HIGH,
            ).apply {
                description =
                    "تنبيه عند اقتراب رصيد الكرت أو وقته من الحد الذي اخترته."
            },
        )
    }

    /** Posts a single notification immediately. */
    fun notify(context: Context, title: String, body: String, payload: Map<String, Any>? = null) {
        // Skip app_update notices for a version code at or below 188.
        if (payload?.get("type") == "app_update") {
            // version_code may arrive as a number or a numeric string; anything else gives null,
            // and a null version is still posted.
            val versionCode = (payload["version_code"] as? Number)?.toInt()
                ?: (payload["version_code"] as? String)?.toIntOrNull()
            if (versionCode != null && versionCode <= 188) return
        }
        // Runs on every post so the channel exists before use; creating a channel that already
        // exists does not duplicate it.
        ensureChannel(context)
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setContentIntent(openFor(context, payload))
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()
        manager(context)?.notify(NOTIFICATION_ID_BASE + nextSlot(context), notification)
    }

    /**
     * Silently marks everything currently in the bell feed as already seen.
     */
    suspend fun markCurrentAsSeen(context: Context, repository: HotspotRepository) {
        // Any fetch failure is swallowed, and nothing is recorded.
        val feed = runCatching { repository.notificationFeed() }.getOrNull() ?: return
        AnnouncedAlerts.remember(context, feed.items.map { it.id })
    }

    /**
     * Announces bell-feed entries not yet announced, at most [MAX_PER_CHECK]
     * per call. On the very first run it only records what exists as seen,
     * announcing nothing.
     */
    suspend fun announceNew(context: Context, repository: HotspotRepository) {
        val feed = runCatching { repository.notificationFeed() }.getOrNull() ?: return
        val feedIds = feed.items.map { it.id }
        if (feedIds.isEmpty()) return
        val unseen = AnnouncedAlerts.unannounced(context, feedIds)
        if (unseen.isEmpty()) return
        // On the first run the whole current feed is stored as seen, so existing entries are never
        // posted.
        if (!AnnouncedAlerts.hasLookedBefore(context)) {
            AnnouncedAlerts.remember(context, feedIds)
            return
        }
        // Example: unseen items A, B, C, D, E in feed order reverse to E, D, C, B, A, and only E,
        // D, C are posted; the remember call below then marks A and B too, so they are never
        // posted.
        feed.items
            .filter { it.id in unseen }
            .reversed()
            .take(MAX_PER_CHECK)
            .forEach { notify(context, it.title, it.body, it.payload) }
        AnnouncedAlerts.remember(context, feedIds)
    }

    private fun nextSlot(context: Context): Int {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // The stored slot starts at 0, so the first call returns 1 (ID 4091); after 7 it wraps to
        // 0.
        val slot = (prefs.getInt(KEY_SLOT, 0) + 1) % NOTIFICATION_SLOTS
        prefs.edit().putInt(KEY_SLOT, slot).apply()
        return slot
    }

    /**
     * The result is nullable and callers use safe calls, so a missing manager silently skips both
     * channel creation and posting.
     */
    private fun manager(context: Context): NotificationManager? =
        context.getSystemService(NotificationManager::class.java)

    /** Payload-aware notification tap (deep-link); otherwise a plain open. */
    private fun openFor(context: Context, payload: Map<String, Any>?): PendingIntent {
        val requestId = payload?.get("request_id") as? String
        val type = payload?.get("type")
        // Only topup_request and topup_decision deep-link; any other or missing type opens
        // MainActivity through openApp.
        val route = when (type) {
            "topup_request" -> "admin_topup"
            "topup_decision" -> "wallet"
            else -> return openApp(context)
        }
        // Distinct requestCode per payload so multiple pending notifications
        // don't collapse into one PendingIntent (extras are not compared).
        val code = (requestId ?: route).hashCode()
        // Two topup_request alerts without a request_id share the hash of admin_topup, so
        // FLAG_UPDATE_CURRENT makes both carry the latest intent.
        return PendingIntent.getActivity(
            context,
            code,
            DeepLinks.intent(context, route, requestId),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }

    /**
     * The fixed request code 0 means every plain-open notification shares one PendingIntent;
     * SINGLE_TOP reuses MainActivity when it is already on top.
     */
    private fun openApp(context: Context): PendingIntent =
        PendingIntent.getActivity(
            context,
            0,
            Intent(context, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
}
