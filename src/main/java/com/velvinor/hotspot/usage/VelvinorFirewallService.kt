package com.velvinor.hotspot.usage

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor

import androidx.core.app.NotificationCompat

import com.velvinor.hotspot.MainActivity
import com.velvinor.hotspot.R

/**
 * The firewall itself: a local VPN tunnel that relays no traffic. The blocked
 * apps are routed into a TUN interface nothing reads, so they lose their
 * internet access while every other app is untouched.
 */
class VelvinorFirewallService : VpnService() {

    private var tunnel: ParcelFileDescriptor? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // This runs before the stop check because a service started with startForegroundService
        // must call startForeground promptly, even when it is about to stop.
        startForegroundNotice()
        if (intent?.action == ACTION_STOP) {
            shutDown(startId)
            return START_NOT_STICKY
        }
        // The tunnel is built from the stored state, so a sticky restart with a null intent
        // rebuilds the same blocklist.
        establish(startId)
        return START_STICKY
    }

    override fun onRevoke() {
        // VPN consent was taken away: turn the toggle off and stop.
        UsageStore.setFirewallEnabled(applicationContext, false)
        teardown()
        stopSelf()
    }

    override fun onDestroy() {
        teardown()
        super.onDestroy()
    }

    private fun shutDown(startId: Int) {
        teardown()
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf(startId)
    }

    /** (Re)builds the tunnel from the current blocklist; stops when there's nothing to block. */
    private fun establish(startId: Int) {
        // The old tunnel is released first, so each call starts clean and a changed blocklist
        // fully replaces the old one.
        teardown()
        val blocked = UsageStore.blockedPackages(applicationContext)
        if (!UsageStore.firewallEnabled(applicationContext) || blocked.isEmpty()) {
            shutDown(startId)
            return
        }
        // Only apps passed to addAllowedApplication use this tunnel, and the catch-all route sends
        // all of their IPv4 traffic into it.
        val builder = Builder()
            .setSession("إشعار")
            .setBlocking(false)
            .addAddress(TUN_V4, 32)
            .addRoute("0.0.0.0", 0)
        // v6 best-effort: if it is refused, only v4 is blocked.
        runCatching {
            builder.addAddress(TUN_V6, 128)
            builder.addRoute("::", 0)
        }
        var armed = 0
        for (pkg in blocked) {
            if (pkg == packageName()) continue  // never block ourselves
            // Packages that can't be added simply stay un-armed.
            val armedOne = runCatching { builder.addAllowedApplication(pkg) }.isSuccess
            if (armedOne) armed++
        }
        // With no allowed application the tunnel would take every app's
        // traffic, so refuse instead.
        if (armed == 0) {
            shutDown(startId)
            return
        }
        // establish returns null when VPN consent is missing or setup fails. Either way the toggle
        // is cleared so the stored state matches reality.
        tunnel = runCatching { builder.establish() }.getOrNull()
        if (tunnel == null) {
            UsageStore.setFirewallEnabled(applicationContext, false)
            shutDown(startId)
        }
    }

    private fun packageName() = applicationContext.packageName

    private fun teardown() {
        // This is reached from several paths (stop, revoke, destroy, rebuild), so it must tolerate
        // a null or already closed tunnel. The field is nulled even if close throws.
        runCatching { tunnel?.close() }
        tunnel = null
    }

    private fun startForegroundNotice() {
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(
                NotificationChannel(
                    CHANNEL_ID,
                    "التحكم بالإنترنت",
                    NotificationManager.IMPORTANCE_LOW,
                ).apply { description = "يظهر أثناء تفعيل التحكم بوصول التطبيقات للإنترنت." },
            )
        }
        // FLAG_IMMUTABLE is required for PendingIntents on API 31 and above.
        val open = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val notice = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("التحكم بالإنترنت مفعّل")
            .setContentText("التطبيقات المحظورة لا تستطيع استخدام الإنترنت.")
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentIntent(open)
            .setOngoing(true)
            .build()
        // From API 34 a foreground service must pass its type when it starts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(NOTIFICATION_ID, notice, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        } else {
            startForeground(NOTIFICATION_ID, notice)
        }
    }

    companion object {
        const val ACTION_START = "com.velvinor.hotspot.FIREWALL_START"
        const val ACTION_STOP = "com.velvinor.hotspot.FIREWALL_STOP"

        private const val CHANNEL_ID = "velvinor_firewall"
        private const val NOTIFICATION_ID = 4711
        private const val TUN_V4 = "10.101.77.2"
        private const val TUN_V6 = "fd00:53:62:6b::2"

        /**
         * Starts or stops the service to match the desired state
         * (toggle on AND at least one app blocked).
         */
        fun sync(context: Context) {
            val app = context.applicationContext
            // This is the same condition establish checks, so START is only sent when a tunnel
            // could be built.
            val want = UsageStore.firewallEnabled(app) &&
                UsageStore.blockedPackages(app).isNotEmpty()
            val intent = Intent(app, VelvinorFirewallService::class.java)
                .setAction(if (want) ACTION_START else ACTION_STOP)
            // Best-effort: Android can refuse the start; the refusal is caught
            // so it never crashes the caller.
            runCatching {
                // From API 26 a background start must use startForegroundService, which obliges
                // the service to call startForeground soon after starting.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    app.startForegroundService(intent)
                } else {
                    app.startService(intent)
                }
            }
        }
    }
}
