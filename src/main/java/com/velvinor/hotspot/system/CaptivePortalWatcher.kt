package com.velvinor.hotspot.system

import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import androidx.core.app.NotificationCompat
import com.velvinor.hotspot.MainActivity
import com.velvinor.hotspot.R
import com.velvinor.hotspot.diagnostics.FieldLog
import com.velvinor.hotspot.monitor.PortalMonitorDiagnostics

/**
 * يراقب دخول أي شبكة Wi-Fi **تطلب تسجيل دخول (بوّابة أسيرة)**.
 *
 * التمييز: بوّابة الدخول = `NET_CAPABILITY_CAPTIVE_PORTAL`
 * تكون **موجودة دون `NET_CAPABILITY_VALIDATED`**.
 *
 * يسجّل طلباً واحداً ([register]) يستقبله بث ([CaptivePortalReceiver]).
 * في المقدّمة تُسلَّم الشبكة لجلسة تسجيل الدخول؛ وفي الخلفية يظهر إشعار
 * يُغلق ذاتياً، ويُفتح التطبيق تلقائياً إن سُمح بذلك.
 */
object CaptivePortalWatcher {

    private const val CHANNEL_ID = "velvinor_portal_signin"
    private const val NOTIFICATION_ID = 7301

    const val ACTION_OPEN_PORTAL = "com.velvinor.hotspot.OPEN_PORTAL"

    private const val PREFS = "velvinor_portal_watcher"
    private const val KEY_LAST_NETWORK = "last_network"
    private const val KEY_LAST_AT = "last_at"
    /** مدة تجاهل إعادة معالجة نفس الشبكة. */
    private const val QUIET_MS = 10 * 60 * 1000L

    @SuppressLint("MissingPermission") // يحتاج ACCESS_NETWORK_STATE — إذن عادي
    fun register(context: Context) {
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return
        // NetworkRequest.Builder includes NOT_VPN by default. Removing it lets Wi-Fi networks that
        // are also flagged as VPN match the request.
        val request = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL)
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            .build()
        // The callback is a PendingIntent rather than an in-process callback, so events still
        // reach CaptivePortalReceiver after the process is gone. Registration errors are only
        // logged.
        runCatching { cm.registerNetworkCallback(request, callbackIntent(context)) }
            .onFailure { FieldLog.warn("NET", "تعذر تسجيل مراقب بوّابة الدخول", "السبب" to it.javaClass.simpleName) }
    }

    /** هدف البثّ — يوقظ [CaptivePortalReceiver] حين تظهر/تتغيّر شبكة بوّابة. */
    private fun callbackIntent(context: Context): PendingIntent = PendingIntent.getBroadcast(
        context, 0, android.content.Intent(context, CaptivePortalReceiver::class.java),
        PendingIntent.FLAG_UPDATE_CURRENT or if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0,
    )

    /**
     * يُستدعى من [CaptivePortalReceiver] عند إضافة/تعديل شبكة بوّابة أسيرة.
     * يقرأ القدرات فقط: بوّابة غير متحقَّق منها تُعلِم المستخدم، وشبكة
     * `VALIDATED` تُزيل الإشعار.
     */
    internal fun onNetworkEvent(context: Context, network: Network?) {
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return
        if (network == null) return
        val caps = runCatching { cm.getNetworkCapabilities(network) }.getOrNull() ?: return
        if (!caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return
        val isPortal = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL)
        val validated = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        // بوّابة دخول لم يتحقّق منها النظام بعد.
        if (isPortal && !validated) {
            val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val handle = network.networkHandle.toString()
            val now = System.currentTimeMillis()
            // This suppresses repeat alerts for the same network handle for QUIET_MS. For example,
            // an alert at 0 min blocks an event at 9 min, but one at 11 min goes through. A
            // different handle is handled at once.
            if (prefs.getString(KEY_LAST_NETWORK, null) == handle &&
                now - prefs.getLong(KEY_LAST_AT, 0L) < QUIET_MS
            ) return
            // The timestamp is written before the foreground check, so a foreground handoff also
            // starts the quiet window.
            prefs.edit().putString(KEY_LAST_NETWORK, handle).putLong(KEY_LAST_AT, now).apply()
            FieldLog.info(
                "NET", "شبكة تطلب تسجيل دخول — تنبيه المستخدم",
                "في المقدمة" to PortalMonitorDiagnostics.appInForeground.toString(),
            )
            // التطبيق في المقدّمة: لا إشعار؛ تُسلَّم [network] لجلسة تسجيل الدخول.
            if (PortalMonitorDiagnostics.appInForeground) {
                // When the app is in the foreground, no notification is posted and no activity is
                // started.
                CaptivePortalSignInSession.adoptNetwork(network)
                return
            }
            // بالخلفية: إشعار + (إن سمح [BackgroundOpen]) فتح واجهة التسجيل تلقائياً.
            notify(context, network)
            // The notification is posted first, so it stays available if the automatic start
            // fails.
            if (BackgroundOpen.allowed(context)) {
                runCatching { context.startActivity(openIntent(context, network)) }
                    .onSuccess { FieldLog.info("NET", "فتحنا صفحة الدخول تلقائياً") }
                    .onFailure {
                        FieldLog.warn("NET", "تعذر فتح التطبيق تلقائياً", "السبب" to it.javaClass.simpleName)
                    }
            }
        } else if (validated) {
            // عاد إنترنت: لم تعد بوّابة مطلوبة — فلا حاجة للإشعار.
            cancel(context)
        }
    }

    /**
     * NEW_TASK is required when starting from a non-activity context. SINGLE_TOP together with
     * CLEAR_TOP reuses an existing MainActivity instead of stacking a new one.
     */
    private fun openIntent(context: Context, network: Network): Intent =
        android.content.Intent(context, MainActivity::class.java)
            .setAction(ACTION_OPEN_PORTAL)
            .putExtra(ConnectivityManager.EXTRA_NETWORK, network)
            .addFlags(
                android.content.Intent.FLAG_ACTIVITY_NEW_TASK or android.content.Intent.FLAG_ACTIVITY_SINGLE_TOP or
                    android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP,
            )

    private fun notify(context: Context, network: Network) {
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        // Creating an existing channel again only refreshes its name and description, so calling
        // this on every alert is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(
                NotificationChannel(
                    CHANNEL_ID, "تسجيل الدخول للشبكة", NotificationManager.IMPORTANCE_HIGH,
                ).apply { description = "يظهر عند الاتصال بشبكة هوتسبوت تطلب تسجيل الدخول." },
            )
        }
        // The fixed request code plus FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces
        // its network extra with the latest one.
        val pi = PendingIntent.getActivity(
            context, NOTIFICATION_ID, openIntent(context, network),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // The timeout equals QUIET_MS, so the notification expires just as the same network may
        // alert again.
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("سجّل دخولك عبر إشعار")
            .setContentText("اتصلت بشبكة هوتسبوت. اضغط لفتح صفحة الدخول في إشعار.")
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_STATUS)
            .setContentIntent(pi)
            .setAutoCancel(true)
            // يُغلق ذاتياً إن لم يُلمس خلال 10 دقائق.
            .setTimeoutAfter(QUIET_MS)
            .build()
        // Errors from posting, for example notifications being disallowed, are ignored.
        runCatching { nm.notify(NOTIFICATION_ID, notification) }
    }

    /**
     * ينتظر (حتى 10 محاولات كل 300 مللي ثانية) أن تُظهر الشبكة قدرة
     * البوّابة أو التحقّق.
     */
    @SuppressLint("MissingPermission")
    @Throws(InterruptedException::class)
    internal fun awaitVerdict(context: Context, network: Network?) {
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return
        // This blocks for at most 10 × 300 ms = 3 s, so it belongs off the main thread. It returns
        // silently on timeout, and a null network always waits the full 3 s.
        repeat(10) {
            val caps = network?.let { runCatching { cm.getNetworkCapabilities(it) }.getOrNull() }
            if (caps != null &&
                (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL) ||
                    caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED))
            ) return
            Thread.sleep(300)
        }
    }

    /**
     * يُزيل إشعار بوّابة الدخول الحاليّ فوراً.
     */
    fun cancel(context: Context) {
        runCatching { context.getSystemService(NotificationManager::class.java)?.cancel(NOTIFICATION_ID) }
    }

    fun networkFrom(intent: Intent?): Network? {
        // Intents with any other action, or a null intent, yield null.
        if (intent?.action != ACTION_OPEN_PORTAL) return null
        @Suppress("DEPRECATION")
        return intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK)
    }
}
