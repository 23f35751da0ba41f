package com.velvinor.hotspot.admin

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import com.velvinor.hotspot.R
import com.velvinor.hotspot.di.AppContainer
import com.velvinor.hotspot.nav.DeepLinks
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Foreground service for platform admins: polls the top-up alerts endpoint and rings
 * [AlertSound] when new top-up requests arrive, and the events profile for new events (network
 * requests, server errors). Runs only while [shouldRun] holds.
 */
class AdminTopupAlertService : Service() {

    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private val repository by lazy { AppContainer(applicationContext).platformAdminRepository }
    private var loop: Job? = null

    /** Server time of the last answer; null until the first poll has set the baseline. */
    @Volatile private var cursor: String? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // startForegroundService obliges startForeground, even on the path that stops at once.
        ensureChannels(this)
        ServiceCompat.startForeground(
            this, ONGOING_ID, ongoingNotification(),
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC else 0,
        )
        if (!shouldRun(this)) {
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
            stopSelf()
            return START_NOT_STICKY
        }
        // A running loop is left alone.
        if (loop?.isActive != true) {
            loop = scope.launch {
                while (isActive) {
                    poll()
                    delay(POLL_INTERVAL_MS)
                }
            }
        }
        return START_STICKY
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    private suspend fun poll() {
        // A failed request (offline, signed out, not an admin any more) waits for the next round.
        val alerts = runCatching { repository.topupAlerts(cursor) }.getOrNull() ?: return
        val first = cursor == null
        alerts.serverTime?.let { cursor = it }
        if (first) return
        if (alerts.newRequests.isNotEmpty() && AlertProfile.TOPUP.enabled(this)) {
            ring(this, AlertProfile.TOPUP, "طلبات شحن جديدة: ${alerts.newRequests.size}", DeepLinks.TARGET_ADMIN_TOPUPS)
        }
        if (alerts.events.isNotEmpty() && AlertProfile.EVENTS.enabled(this)) {
            ring(this, AlertProfile.EVENTS, "تنبيهات جديدة: ${alerts.events.size}", DeepLinks.TARGET_ADMIN_LIVE)
        }
    }

    private fun ongoingNotification() =
        NotificationCompat.Builder(this, MONITOR_CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("تنبيه طلبات الشحن")
            .setContentText("بانتظار طلبات الشحن الجديدة")
            .setContentIntent(openAppIntent(this))
            .setOngoing(true)
            .setSilent(true)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .build()

    companion object {
        private const val MONITOR_CHANNEL_ID = "admin_topup_monitor"
        private const val ALERT_CHANNEL_ID = "admin_topup_alerts"
        private const val ONGOING_ID = 4301
        private const val ALERT_ID = 4302
        private const val POLL_INTERVAL_MS = 30_000L

        /** Signed in as a platform admin and the top-up alerts switched on. */
        private fun shouldRun(context: Context): Boolean =
            TopupAlertSettings.isAdmin(context) && TopupAlertSettings.enabled(context)

        /** Starts or stops the service to match the current settings. */
        fun sync(context: Context) {
            val app = context.applicationContext
            val intent = Intent(app, AdminTopupAlertService::class.java)
            if (!shouldRun(app)) {
                app.stopService(intent)
                return
            }
            // Best-effort: Android can refuse a background start; the refusal never reaches the caller.
            runCatching {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) app.startForegroundService(intent)
                else app.startService(intent)
            }
        }

        /** Applies changed alert settings at once (the settings screen's tone and switch). */
        fun evaluateNow(context: Context) = sync(context)

        /** Lets the admin hear [profile]'s alert as it is set, for a few seconds. */
        fun test(context: Context, profile: AlertProfile) = AlertSound.play(context, profile, preview = true)

        /** The channels of the ongoing notice and of the ringing alert; the sound comes from AlertSound. */
        fun ensureChannels(context: Context) {
            // Notification channels exist only from Android 8 on.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
            val manager = context.getSystemService(NotificationManager::class.java) ?: return
            manager.createNotificationChannel(
                NotificationChannel(MONITOR_CHANNEL_ID, "مراقبة طلبات الشحن", NotificationManager.IMPORTANCE_MIN),
            )
            manager.createNotificationChannel(
                NotificationChannel(ALERT_CHANNEL_ID, "تنبيه طلبات الشحن", NotificationManager.IMPORTANCE_HIGH)
                    .apply { setSound(null, null) },
            )
        }

        /** Rings [profile] and posts its notification, whose tap opens the console's [target] (a [DeepLinks] target). */
        private fun ring(context: Context, profile: AlertProfile, text: String, target: String) {
            AlertSound.play(context, profile)
            // Stopping the sound: the notification's action, swiping it away, or opening the app.
            val stop = PendingIntent.getBroadcast(
                context, 0,
                Intent(context, AlertStopReceiver::class.java).setAction(AlertStopReceiver.ACTION),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            val notification = NotificationCompat.Builder(context, ALERT_CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(profile.title)
                .setContentText(text)
                .setContentIntent(
                    PendingIntent.getActivity(
                        context, ALERT_ID + profile.ordinal, DeepLinks.intent(context, target, null),
                        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                    ),
                )
                .setDeleteIntent(stop)
                .addAction(0, "إيقاف", stop)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .build()
            // Without the notification permission Android drops the post; the sound still rings.
            runCatching {
                context.getSystemService(NotificationManager::class.java)?.notify(ALERT_ID + profile.ordinal, notification)
            }
        }

        /** Opens the launcher activity (its onResume silences the alarm). */
        private fun openAppIntent(context: Context): PendingIntent =
            PendingIntent.getActivity(
                context, 0,
                (context.packageManager.getLaunchIntentForPackage(context.packageName) ?: Intent())
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
    }
}
