package com.velvinor.hotspot.monitor

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.os.IBinder
import android.provider.Settings
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import com.velvinor.hotspot.MainActivity
import com.velvinor.hotspot.R
import com.velvinor.hotspot.data.model.CardAlertRule
import com.velvinor.hotspot.di.AppContainer
import com.velvinor.hotspot.diagnostics.FieldLog
import com.velvinor.hotspot.diagnostics.FieldLogRedaction
import com.velvinor.hotspot.system.RouterDns
import com.velvinor.hotspot.usage.AppUsage
import com.velvinor.hotspot.usage.CardUsageTally
import com.velvinor.hotspot.usage.UsageWindow
import com.velvinor.hotspot.usage.WifiUsageReader
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Foreground service that polls the saved hotspot session's status page,
 * shows the remaining figures and raises usage alerts.
 */
class PortalMonitorService : Service() {

    private val crashGuard =
        CoroutineExceptionHandler { _, thrown ->
            // An uncaught error inside the loop is logged instead of taking
            // the process down.
            FieldLog.error("MON", "خطأ برمجي داخل حلقة المتابعة", "السبب" to thrown.javaClass.simpleName)
        }
    /**
     * SupervisorJob keeps one failed child from cancelling the scope, and the handler logs what
     * escapes. Work runs on the IO dispatcher.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob() + crashGuard)
    private val statusClient = PortalStatusHttpClient()
    /** Parses usage figures out of portal pages. */
    private val pageReader by lazy { PortalPageReader(applicationContext) }

    private val container by lazy { AppContainer(applicationContext) }
    /**
     * These are written from network callbacks and read by the loop on another thread.
     */
    @Volatile private var wifiNetwork: Network? = null
    @Volatile private var wifiIdentity: String? = null
    // The last figures with measurements; the notification shows these.
    @Volatile private var lastSnapshot: PortalStatusSnapshot? = null
    // When the last bell check ran.
    private var lastBellCheckMillis = 0L
    // Don't ask the Velvinor service again before this.
    @Volatile private var radiusNotBeforeMillis = 0L
    @Volatile private var unreachableStreak = 0
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    private var screenReceiver: BroadcastReceiver? = null
    private var monitoringJob: Job? = null
    @Volatile private var state = MonitorState.WAITING
    override fun onCreate() {
        super.onCreate()
        RouterDns.init(this)
        ensureChannel()
        registerWifiCallback()
        registerScreenReceiver()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A refresh re-renders the ongoing notification from the current state without polling.
        if (intent?.action == ACTION_REFRESH) {
            if (monitoringJob?.isActive == true) {
                notificationManager().notify(NOTIFICATION_ID, notification())
            } else {
                // Never leave a foreground service alive just to refresh a
                // card left behind by a monitor that no longer exists.
                stopSelf(startId)
            }
            return START_NOT_STICKY
        }
        if (intent?.action == ACTION_STOP) {
            // The user explicitly ended monitoring: the saved session is
            // cleared rather than merely paused.
            FieldLog.info("MON", "أوقف المستخدم المتابعة من الإشعار")
            // The session is cleared before stopping, so the null-session check prevents any later
            // restart.
            PortalSessionRegistry.clear(applicationContext)
            stopMonitoring()
            return START_NOT_STICKY
        }

        // startForegroundService requires startForeground soon after, so the service goes
        // foreground even on paths that stop right away.
        startInForeground()
        if (PortalSessionRegistry.current(applicationContext) == null) {
            FieldLog.info("MON", "لا توجد جلسة محفوظة — إيقاف الخدمة")
            stopMonitoring()
            return START_NOT_STICKY
        }
        // A second start never launches a second loop; it only wakes the running one so it polls
        // now.
        if (monitoringJob?.isActive == true) {
            PortalMonitorWake.poke()
        } else {
            // A null intent means Android recreated this sticky service; the
            // persisted session lets the loop carry on.
            FieldLog.info("MON", "بدء حلقة المتابعة", "إعادة تشغيل تلقائية" to if (intent == null) "نعم" else "لا")
            monitoringJob = scope.launch { monitor() }
        }

        // START_STICKY lets Android recreate the service with a null intent; the check above stops
        // it if no session is left.
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Cancelling the scope ends the loop at its next suspension point.
     */
    override fun onDestroy() {
        unregisterWifiCallback()
        unregisterScreenReceiver()
        scope.cancel()
        super.onDestroy()
    }

    private suspend fun monitor() {
        while (scope.isActive) {
            val saved = PortalSessionRegistry.current(applicationContext)
            // An expired session finishes without passing the session, so no sign-out is reported
            // to the server.
            if (saved == null || saved.isExpired()) {
                finish(FinishReason.EXPIRED)
                return
            }
            PortalMonitorDiagnostics.publish {
                // Readings belong to the host they were taken on; once the
                // session moved to another host, stale figures are dropped.
                var state = it
                // This local `state` is the diagnostics value and shadows the service's monitor
                // state inside this block. The host comparison is case-sensitive here, while
                // readStatus compares hosts ignoring case.
                if (state.statusHost != null && state.statusHost != saved.host) {
                    state = state.forgetReadings()
                }
                state.copy(
                    statusUrl = saved.statusUrl,
                    statusHost = saved.host,
                    cardId = saved.hotspotCardId,
                    portalName = saved.portalName,
                    knownNetworkCount = saved.knownIdentities.size,
                    cookieNames = saved.cookies.keys.toList(),
                )
            }

            val network = wifiNetwork
            if (network == null) {
                enter(MonitorState.WAITING)
                // Any previous reading described a network we are no longer on.
                PortalMonitorDiagnostics.publish {
                    it.forgetReadings().copy(networkIdentity = null, lastError = "لا توجد شبكة واي فاي")
                }
                FieldLog.info("MON", "لا توجد شبكة واي فاي — انتظار")
                idle(OFF_NETWORK_INTERVAL_MS)
                continue
            }

            val identity = PortalNetworkIdentity.of(applicationContext, network)
            val knownNetwork = PortalNetworkIdentity.isKnown(saved.knownIdentities, identity)
            PortalMonitorDiagnostics.publish { it.copy(networkIdentity = identity) }
            if (!knownNetwork) {
                // An unknown link does not stop monitoring; the portal is asked instead.
                FieldLog.info(
                    "MON",
                    "رابط غير معروف لهذه الجلسة — يسأل البورتال بدل التوقف",
                    "البصمة الحالية" to (identity ?: "غير معروفة"),
                    "بصمة الجلسة" to (saved.networkIdentity ?: ""),
                    "أنتينات معروفة" to saved.knownIdentities.size.toString(),
                )
            }

            val attempt = readStatus(saved, network)
            if (attempt == null) {
                // The streak counts consecutive failed polls and is reset by a successful read or
                // a new link.
                unreachableStreak++
                enter(MonitorState.WAITING)
                PortalMonitorDiagnostics.publish {
                    it.copy(
                        lastPollAtMillis = System.currentTimeMillis(),
                        lastPollOk = false,
                        pollCount = it.pollCount + 1,
                        lastError = when {
                            knownNetwork ->
                                "تعذر الوصول إلى صفحة الحالة (محاولة $unreachableStreak)"
                            else -> "شبكة جديدة لم ترد بعد (محاولة $unreachableStreak)"
                        },
                    )
                }
                val backoff = unreachableBackoffMs()
                FieldLog.warn("MON", "لم تُقرأ صفحة الحالة", "محاولة" to unreachableStreak.toString(), "الشبكة معروفة" to (if (knownNetwork) "نعم" else "لا"), "المهلة القادمة" to "${backoff / 1000} ثانية")
                idle(backoff)
                continue
            }
            unreachableStreak = 0
            val fetched = attempt.fetched
            val reading = attempt.reading
            // Keep the cookies the portal returned.
            var updated = if (fetched.cookies !== saved.cookies) saved.copy(cookies = fetched.cookies) else saved
            // The page name is read unless the session already has one and
            // the network is known.
            val learnedPortalName = if (saved.portalName != null && knownNetwork) {
                null
            } else {
                PortalNameReader.read(fetched.html)
            }
            // The page names another network: hold the session without
            // reading or ending it, and look again later.
            if (updated.contradictsPortalName(learnedPortalName)) {
                enter(MonitorState.WAITING)
                PortalMonitorDiagnostics.publish {
                    it.forgetReadings().copy(
                        lastError = "شبكة أخرى ($learnedPortalName) — الجلسة محفوظة للعودة"
                    )
                }
                FieldLog.warn(
                    "MON",
                    "البورتال يعرّف نفسه بشبكة أخرى — توقف مؤقت بلا إنهاء",
                    "اسم الصفحة" to (learnedPortalName ?: ""),
                    "اسم الجلسة" to (updated.portalName ?: ""),
                    "البصمة" to (identity ?: ""),
                )
                idle(waitingIntervalMs())
                continue
            }
            if (reading.kind == PortalPageKind.LOGIN) {
                if (knownNetwork) {
                    // The portal on a known network asks to sign in again:
                    // the session is over.
                    FieldLog.info("MON", "صفحة دخول على شبكتنا — الجلسة انتهت فعلاً", "العنوان" to FieldLogRedaction.url(attempt.url))
                    // The updated session is passed so the report uses the card id just learned
                    // from the page.
                    finish(FinishReason.SIGNED_OUT, updated)
                    return
                }
                // A sign-in page on an unknown network says nothing about
                // this session. Hold the session without reading.
                enter(MonitorState.WAITING)
                PortalMonitorDiagnostics.publish {
                    it.forgetReadings().copy(
                        lastError = "شبكة أخرى تطلب تسجيل الدخول — الجلسة محفوظة"
                    )
                }
                FieldLog.warn(
                    "MON",
                    "صفحة دخول على شبكة غير معروفة — حُفظت الجلسة ولم تُنهَ",
                    "البصمة" to (identity ?: ""),
                    "العنوان" to FieldLogRedaction.url(attempt.url),
                )
                idle(waitingIntervalMs())
                continue
            }
            // A reading with figures proves this exact URL is the usage
            // screen; reuse it directly from now on.
            if (reading.snapshot.hasMeasurements &&
                (attempt.url != saved.statusUrl || !saved.statusUrlConfirmed)
            ) {
                // Once confirmed, readStatus tries only this URL, and link discovery below stops.
                updated = updated.copy(statusUrl = attempt.url, statusUrlConfirmed = true)
                FieldLog.info("PORTAL", "تم تثبيت عنوان صفحة الحالة", "العنوان" to FieldLogRedaction.url(attempt.url))
            }
            // A page without figures may link to the real status page; its
            // links are learned until one is confirmed.
            if (!reading.snapshot.hasMeasurements && !updated.statusUrlConfirmed) {
                val discovered = PortalLinkFinder.statusCandidates(fetched.html, attempt.url)
                updated = updated.learnStatusUrls(discovered)
                if (discovered.isNotEmpty()) {
                    FieldLog.info("PORTAL", "روابط حالة مكتشفة من صفحة البورتال نفسها", "الروابط" to discovered.joinToString(" , ") { FieldLogRedaction.url(it) })
                }
            }
            if (reading.snapshot.hasMeasurements) {
                if (!knownNetwork) {
                    FieldLog.info("MON", "أنتين جديد يعمل مع نفس الجلسة — أُضيف إلى المعروفة", "البصمة" to (identity ?: ""))
                }
                updated = updated.learnIdentity(identity)
                if (updated.portalName == null && learnedPortalName != null) {
                    updated = updated.copy(portalName = learnedPortalName)
                    FieldLog.info("PORTAL", "اسم الشبكة كما تقوله صفحتها: $learnedPortalName")
                }
            }
            // The card id behind the username shown on the page.
            val portalCardId = reading.username?.let { resolveCardId(it) }
            if (portalCardId != null && portalCardId != updated.hotspotCardId) {
                updated = updated.copy(hotspotCardId = portalCardId)
            }
            // Persist only when something above changed.
            if (updated !== saved) PortalSessionRegistry.update(applicationContext, updated)

            PortalMonitorDiagnostics.publish {
                it.copy(
                    portalUsername = reading.username ?: it.portalUsername,
                    portalName = updated.portalName,
                    knownNetworkCount = updated.knownIdentities.size,
                    cookieNames = updated.cookies.keys.toList(),
                    lastPollAtMillis = System.currentTimeMillis(),
                    lastPollOk = true,
                    pageKind = reading.kind.name,
                    source = reading.source.name,
                    dataRemainingBytes = reading.snapshot.dataRemainingBytes?.value,
                    dataUsedBytes = reading.snapshot.dataUsedBytes?.value,
                    timeRemainingSeconds = reading.snapshot.timeRemainingSeconds?.value,
                    fields = reading.fields,
                    pollCount = it.pollCount + 1,
                    lastError = null,
                )
            }
            // The service's figures take precedence over the page's; the
            // page answers when the service cannot.
            val radiusAnswer = radiusSnapshot(updated, reading.username)
            // No `enter` call happens on this path, so the monitor state and the ongoing
            // notification stay as the previous poll left them.
            if (radiusAnswer == UsageAnswer.NotOurNetwork) {
                // The network is not registered with the service: its cards
                // are not followed here.
                FieldLog.info(
                    "MON",
                    "شبكة غير مشتركة في إشعار — لا تُتابَع كروتها",
                    "الشبكة" to (updated.portalName ?: ""),
                )
                idle(waitingIntervalMs())
                continue
            }
            // When the service answers, its snapshot replaces the page's entirely; it carries no
            // used-bytes figure.
            val usage = when (radiusAnswer) {
                is UsageAnswer.Figures -> radiusAnswer.snapshot
                else -> reading.snapshot
            }
            // A page that arrived without readable figures is logged under
            // its own name.
            val status = if (usage.hasMeasurements) "قراءة ناجحة" else "الصفحة وصلت بلا أرقام مقروءة"
            FieldLog.info(
                "PORTAL", status,
                "نوع الصفحة" to reading.kind.name,
                "المصدر" to reading.source.name,
                "المتبقي" to (usage.dataRemainingBytes?.value?.toString() ?: ""),
                "المستهلك" to (usage.dataUsedBytes?.value?.toString() ?: ""),
                "الوقت المتبقي" to (usage.timeRemainingSeconds?.value?.toString() ?: ""),
                "الكرت" to FieldLogRedaction.shortId(reading.username),
                "حقول مقروءة" to reading.fields.size.toString(),
            )
            // This second write happens on every reading with figures, in addition to the
            // conditional one above.
            if (usage.hasMeasurements) {
                lastSnapshot = usage
                // Records when figures were last seen.
                PortalSessionRegistry.update(
                    applicationContext,
                    updated.copy(lastSuccessMillis = System.currentTimeMillis())
                )
                // Alert errors are logged and do not stop the loop.
                try {
                    raiseAlertsIfDue(updated, usage, reading.username)
                } catch (error: Throwable) {
                    FieldLog.error("MON", "تعذّر تقييم التنبيه", "السبب" to (error.message ?: error.javaClass.simpleName))
                }
                runCatching { announceBellIfDue() }
                enter(MonitorState.ACTIVE)
            } else {
                enter(MonitorState.DEGRADED)
            }
            val nextPoll = when {
                PortalMonitorDiagnostics.appInForeground -> FOREGROUND_POLL_INTERVAL_MS
                // `state` was just set by `enter` above to ACTIVE or DEGRADED. Only ACTIVE uses
                // the threshold-based cadence.
                state != MonitorState.ACTIVE -> DEGRADED_INTERVAL_MS
                else -> pollIntervalFor(updated, lastSnapshot)
            }
            idle(nextPoll)
        }
    }

    /** Polls more often as the remaining data nears the card's alert threshold. */
    private fun pollIntervalFor(session: PortalSession, snapshot: PortalStatusSnapshot?): Long {
        // The username comes from the last published diagnostics, not from this poll's page, so it
        // wins over the session's card id even after a poll that read no username.
        val username = PortalMonitorDiagnostics.state.value.portalUsername?.trim()
        val cardId = username?.let { resolveCardId(it) } ?: session.hotspotCardId
            ?: return POLL_INTERVAL_MS
        val reading = snapshot ?: return POLL_INTERVAL_MS
        val remaining = reading.dataRemainingBytes?.value ?: return POLL_INTERVAL_MS
        val rule = AlertRules.ruleFor(applicationContext, cardId)
            ?: return POLL_INTERVAL_MS
        val threshold = rule.dataThresholdBytes.toLongOrNull()
            ?: return POLL_INTERVAL_MS
        // An unset threshold (zero or below) keeps the normal cadence.
        if (threshold <= 0L) return POLL_INTERVAL_MS
        val headroom = remaining - threshold
        return when {
            // With a 100 MB threshold: 120 MB remaining leaves 20 MB headroom, which is at most a
            // quarter of the threshold, so polls come every 10 s. 150 MB leaves 50 MB and keeps 30
            // s. 250 MB leaves 150 MB, above the threshold, so polls slow to 90 s.
            headroom <= 0L || headroom <= threshold / 4L -> NEAR_THRESHOLD_INTERVAL_MS
            headroom > threshold -> FAR_FROM_THRESHOLD_INTERVAL_MS
            else -> POLL_INTERVAL_MS
        }
    }


    /**
     * Tries the confirmed status URL, or else the candidates in order. The
     * first page with figures or a login page wins; otherwise the first page
     * reached is returned.
     */
    private suspend fun readStatus(session: PortalSession, network: Network): StatusAttempt? {
        var firstReached: StatusAttempt? = null
        val urls = if (session.statusUrlConfirmed) {
            listOf(session.statusUrl)
        } else {
            session.candidateStatusUrls()
        }
        for (url in urls) {
            // A concurrent re-login may replace the saved session; never
            // keep polling the old host once that happened.
            val current = PortalSessionRegistry.current(applicationContext)
            // Returning null makes the caller count this poll as unreachable, so the streak and
            // backoff grow until the loop picks up the new session.
            if (current != null && !current.host.equals(session.host, true)) return null
            // An unreachable candidate is skipped rather than failing the whole attempt; null is
            // returned only when no candidate answered.
            val fetched = statusClient.fetch(session, network, url) ?: continue
            val reading = pageReader.read(session.host, fetched.html)
            val attempt = StatusAttempt(url, fetched, reading)
            // Otherwise the loop carries on to the remaining candidates and keeps the first page
            // that arrived without figures as the fallback answer.
            if (reading.snapshot.hasMeasurements || reading.kind == PortalPageKind.LOGIN) return attempt
            if (firstReached == null) firstReached = attempt
        }
        return firstReached
    }

    /**
     * Asks the Velvinor service for the remaining balance of the device card
     * tied to this username or network. The portal page answers whenever no
     * figures come back.
     */
    private suspend fun radiusSnapshot(session: PortalSession, portalUsername: String?): UsageAnswer {
        val networkHint = session.portalName
        // The card saved for the portal username first, else the one saved
        // for this network.
        val card = portalUsername?.let { DeviceCardStore.byId(applicationContext, DeviceCardStore.idFor(it)) }
            ?: DeviceCardStore.forNetwork(applicationContext, networkHint)
        Log.i("VelvinorPortal", "radius: portalUser=${portalUsername ?: "-"} network=${networkHint ?: "-"} card=${card?.username ?: "none"} hasPassword=${card?.password != null}")
        // Records today's per-app Wi-Fi usage against this card; failures
        // are ignored.
        card?.username?.takeIf { it.isNotBlank() }?.let { username ->
            runCatching {
                val samples: Map<Int, AppUsage> = WifiUsageReader(applicationContext)
                    .usageByApp(UsageWindow.startOfToday(), System.currentTimeMillis())
                CardUsageTally.sample(applicationContext, username, samples)
            }
        }
        val alertCard = card ?: return UsageAnswer.AskThePage
        val password = alertCard.password.orEmpty()
        if (alertCard.username.isBlank()) return UsageAnswer.AskThePage
        // A blank password is tried only for usernames known to work without one.
        if (password.isBlank() &&
            !DeviceCardStore.emptyPasswordOk(applicationContext, alertCard.username)
        ) {
            return UsageAnswer.AskThePage
        }
        // At most one lookup per RADIUS_MIN_INTERVAL_MS.
        if (System.currentTimeMillis() < radiusNotBeforeMillis) return UsageAnswer.AskThePage
        radiusNotBeforeMillis = System.currentTimeMillis() + RADIUS_MIN_INTERVAL_MS
        val usage = runCatching {
            container.pppoeRepository.cardUsage(
                alertCard.username, password,
                alertCard.networkId,
                alertCard.networkName?.takeIf { it.isNotBlank() } ?: networkHint,
                alertsWhatsapp = alertCard.whatsappAlerts,
                alertsApp = alertCard.appAlerts,
                // Thresholds are sent only once the user has chosen them.
                dataThresholdBytes = alertCard.dataThresholdBytes.takeIf { alertCard.thresholdsChosen },
                timeThresholdSeconds = alertCard.timeThresholdSeconds.takeIf { alertCard.thresholdsChosen },
            )
        }.getOrElse {
            // A failed lookup backs off before the next attempt.
            radiusNotBeforeMillis = System.currentTimeMillis() + RADIUS_BACKOFF_MS
            null
        } ?: return UsageAnswer.AskThePage
        Log.i("VelvinorPortal", "radius answer: available=${usage.available} reason=${usage.reason ?: "-"} remaining=${usage.remainingBytes ?: "-"}")
        if (!usage.available) {
            FieldLog.info("PORTAL", "متابعة المتبقي غير متاحة لهذه الشبكة", "السبب" to (usage.reason ?: ""))
            // Only these two reasons mean the network itself is not
            // followed; any other failure falls back to the page.
            return when (usage.reason) {
                "NETWORK_NOT_RESOLVED", "RADIUS_NOT_AVAILABLE" -> UsageAnswer.NotOurNetwork
                else -> UsageAnswer.AskThePage
            }
        }

        // Remember the network id the service confirmed for this card's network.
        usage.networkId?.let {
            DeviceCardStore.rememberNetworkId(applicationContext, alertCard.networkName, it)
        }
        usage.holders?.let {
            CardHoldersStore.set(applicationContext, alertCard.username, it)
        }
        // The remaining bytes arrive as text; text that is not a number counts as no figure.
        var remainingData = usage.remainingBytes?.toLongOrNull()
        var remainingSeconds = usage.remainingSeconds
        // An exhausted card with no figure reports zero, so alerts can still fire.
        if (remainingData == null && usage.exhausted) remainingData = 0
        if (remainingSeconds == null && usage.exhausted) remainingSeconds = 0
        // With neither figure known, the page's own reading is used.
        if (remainingData == null && remainingSeconds == null) return UsageAnswer.AskThePage
        FieldLog.info(
            "PORTAL", "قراءة المتبقي من الشبكة",
            "المتبقي" to (remainingData?.toString() ?: ""),
            "الوقت المتبقي" to (remainingSeconds?.toString() ?: ""),
        )
        return UsageAnswer.Figures(
            PortalStatusSnapshot(
                dataRemainingBytes = remainingData?.let {
                    PortalFieldValue(it, PortalFieldConfidence.HIGH)
                },
                timeRemainingSeconds = remainingSeconds?.let {
                    PortalFieldValue(it, PortalFieldConfidence.HIGH)
                },
            )
        )
    }

    /** The card id for a username; blank names have none. */
    private fun resolveCardId(username: String): String? =
        username.trim().takeIf { it.isNotEmpty() }
            ?.let { DeviceCardStore.idFor(it) }

    private suspend fun finish(reason: FinishReason, session: PortalSession? = null) {
        // A portal sign-out on a card-linked session is reported to the
        // server; a failed report is ignored.
        if (session != null && reason == FinishReason.SIGNED_OUT) {
            session.hotspotCardId?.let { cardId ->
                runCatching {
                    container.hotspotRepository.reportPortalSessionEnded(cardId, session.host)
                }
            }
        }
        Log.i(TAG, "monitor finished reason=$reason")
        val headline = when (reason) {
            FinishReason.SIGNED_OUT -> "انتهت المتابعة: البورتال أنهى الجلسة"
            FinishReason.EXPIRED -> "انتهت المتابعة: انتهت صلاحية الجلسة المحفوظة"
        }
        FieldLog.info("MON", headline, "المضيف" to (session?.host ?: ""))
        notifyFinished(reason)
        // The session is cleared before stopping, so a sticky restart or a later resume finds
        // nothing and does not restart the loop.
        PortalSessionRegistry.clear(applicationContext)
        // This cancels the job that is running this very call. The remaining steps do not suspend,
        // so they still complete before the loop returns.
        stopMonitoring(removeNotification = true)
    }

    /**
     * The change is computed before the assignment so the log line and re-render only happen on a
     * real transition.
     */
    private fun enter(next: MonitorState) {
        val changed = state != next
        state = next
        if (changed) {
            // Only transitions earn a line; the poll repeats its state often.
            val label = when (next) {
                MonitorState.ACTIVE -> "تقرأ الصفحة"
                MonitorState.DEGRADED -> "الصفحة تصل ولا تُقرأ"
                MonitorState.WAITING -> "انتظار"
            }
            FieldLog.info("MON", "حالة المتابعة: $label")
        }
        PortalMonitorDiagnostics.publish {
            it.copy(
                monitorState = when (next) {
                    MonitorState.ACTIVE -> "يقرأ الصفحة"
                    MonitorState.DEGRADED -> "الصفحة تصل ولا تُقرأ"
                    MonitorState.WAITING -> "بانتظار الشبكة"
                }
            )
        }
        // Re-render on a transition, and on every active reading since its
        // figures move with each poll.
        if (changed || next == MonitorState.ACTIVE) {
            notificationManager().notify(NOTIFICATION_ID, notification())
        }
    }

    /**
     * withTimeoutOrNull returns null on timeout; a poke ends the wait early.
     */
    private suspend fun idle(millis: Long) {
        // Sleeps for the interval, or less when the monitor is woken.
        withTimeoutOrNull(millis) { PortalMonitorWake.await() }
    }

    /** Pause while the session is held on a network that is not read. */
    private fun waitingIntervalMs(): Long =
        if (PortalMonitorDiagnostics.appInForeground) FOREGROUND_POLL_INTERVAL_MS
        else WAITING_ON_NETWORK_INTERVAL_MS

    /**
     * Doubles from RETRY_BASE_INTERVAL_MS with each failed read, for up to
     * BACKOFF_STEPS steps, capped by a ceiling that is shortest while the app
     * is visible and longest without any Wi-Fi network.
     */
    private fun unreachableBackoffMs(): Long {
        // The streak is incremented before this runs, so the first failure waits 10 s, then 20,
        // 40, 80 and 160 s; from the fifth failure on the exponent stays at 4. A streak of zero
        // also yields 10 s because the exponent is floored at 0. The ceiling then cuts these down:
        // with Wi-Fi up the sequence is 10, 20, 40, 80, 120, 120 s, and in the foreground every
        // wait is 8 s.
        val step = RETRY_BASE_INTERVAL_MS * (1L shl (unreachableStreak.coerceAtMost(BACKOFF_STEPS) - 1).coerceAtLeast(0))
        val ceiling = when {
            PortalMonitorDiagnostics.appInForeground -> FOREGROUND_POLL_INTERVAL_MS
            wifiNetwork != null -> MAX_ONLINE_RETRY_INTERVAL_MS
            else -> MAX_RETRY_INTERVAL_MS
        }
        return step.coerceAtMost(ceiling)
    }

    private fun registerWifiCallback() {
        val manager = getSystemService(ConnectivityManager::class.java) ?: return
        val callback = object : ConnectivityManager.NetworkCallback() {
            // Only a newly available network may replace the one already tracked.
            override fun onAvailable(network: Network) {
                adopt(network, newNetwork = true)
            }

            // onAvailable can fire before the link is fully configured;
            // re-adopting on property changes re-learns the identity.
            override fun onLinkPropertiesChanged(network: Network, linkProperties: LinkProperties) {
                adopt(network, newNetwork = false)
            }

            override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
                adopt(network, newNetwork = false)
            }

            // After the network is cleared, the poke makes the loop notice and publish the waiting
            // state without waiting out its sleep.
            override fun onLost(network: Network) {
                // Only the tracked network's own disappearance clears it.
                if (wifiNetwork != network) return
                FieldLog.info("NET", "انقطعت شبكة الواي فاي المتابَعة")
                wifiNetwork = null
                wifiIdentity = null
                // Connections bound to the lost network are dropped now.
                statusClient.releaseAllExcept(null)
                PortalMonitorWake.poke()
            }
        }
        // Only Wi-Fi transports are tracked; other networks never reach the callbacks.
        val request = NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build()
        try {
            manager.registerNetworkCallback(request, callback)
            networkCallback = callback
        } catch (error: Throwable) {
            // Without the callback the monitor keeps waiting for a network.
        }
    }

    private fun adopt(network: Network, newNetwork: Boolean) {
        // An update for another network does not replace the tracked one;
        // only a newly available network does.
        val currentNetwork = wifiNetwork
        // A property change on another network is ignored while one is tracked. If none is
        // tracked, any update adopts its network.
        if (!newNetwork && currentNetwork != null && currentNetwork != network) {
            return
        }
        val identity = PortalNetworkIdentity.of(applicationContext, network)
        val previous = wifiIdentity
        // At most one of these is true: a different network, or the same network with a new
        // identity.
        val changedNetwork = wifiNetwork != network
        val changedIdentity = wifiNetwork == network && wifiIdentity != identity
        wifiNetwork = network
        wifiIdentity = identity
        if (!changedNetwork && !changedIdentity) {
            return
        }

        // Only a genuine transition is worth surfacing.
        if (changedNetwork) statusClient.releaseAllExcept(network) else statusClient.forget(network)
        FieldLog.info(
            "NET",
            if (changedNetwork) "شبكة واي فاي جديدة" else "تغيّر الرابط — تنقّل بين أنتينات",
            "البصمة السابقة" to (previous ?: ""),
            "البصمة الحالية" to (identity ?: ""),
        )

        // A fresh link starts the retry schedule over and polls right away.
        unreachableStreak = 0
        PortalMonitorWake.poke()
    }

    private fun unregisterWifiCallback() {
        val callback = networkCallback ?: return
        networkCallback = null
        try {
            getSystemService(ConnectivityManager::class.java)?.unregisterNetworkCallback(callback)
        } catch (error: Throwable) {
            // Service destruction must not fail during teardown.
        }
    }

    private fun registerScreenReceiver() {
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                PortalMonitorWake.poke()
            }
        }
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_SCREEN_ON)
            addAction(Intent.ACTION_USER_PRESENT)
        }
        try {
            // From Android 13 on, a dynamic receiver must declare whether it is exported.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // System broadcasts still reach a non-exported receiver.
                registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                @Suppress("UnspecifiedRegisterReceiverFlag")
                registerReceiver(receiver, filter)
            }
            screenReceiver = receiver
        } catch (error: Throwable) {
            // Without the receiver, the screen turning on just doesn't wake the loop.
        }
    }

    private fun unregisterScreenReceiver() {
        val receiver = screenReceiver ?: return
        screenReceiver = null
        try {
            unregisterReceiver(receiver)
        } catch (error: Throwable) {
            // Service destruction must not fail during teardown.
        }
    }


    private fun stopMonitoring(removeNotification: Boolean = true) {
        monitoringJob?.cancel()
        monitoringJob = null
        ServiceCompat.stopForeground(
            this,
            if (removeNotification) ServiceCompat.STOP_FOREGROUND_REMOVE
            // Let a final completion notification outlive the service.
            else ServiceCompat.STOP_FOREGROUND_DETACH,
        )
        stopSelf()
    }

    private fun startInForeground() {
        // From Android 10 on, a foreground service type is passed; older versions take 0.
        ServiceCompat.startForeground(
            this, NOTIFICATION_ID, notification(),
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC else 0
        )
    }

    private fun notification(): Notification {
        val text = notificationText()
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("إشعار")
            .setContentText(text)
            .setContentIntent(openAppIntent())
            .setOngoing(true)
            .setSilent(true)
            // This watcher belongs in the quiet area.
            .setPriority(NotificationCompat.PRIORITY_MIN)
            // Stops monitoring and forgets the saved session.
            .addAction(0, "إيقاف", stopPendingIntent())
            .build()
    }

    private fun notificationText(): String {
        val snapshot = lastSnapshot
        // While waiting, the last figures are not shown even if a snapshot exists.
        if (state == MonitorState.WAITING) {
            val connected = wifiNetwork != null
            return if (connected) "يعيد الاتصال بصفحة الشبكة" else "بانتظار العودة إلى شبكة الهوتسبوت"
        }
        if (snapshot == null) return "تتم متابعة استهلاك جلسة الشبكة"
        val parts = listOfNotNull(
            snapshot.dataRemainingBytes?.let { "${formatRemainingData(it.value)}" },
            snapshot.timeRemainingSeconds?.let { formatRemainingTime(it.value) },
        )
        if (parts.isEmpty()) {
            return "متصل بالشبكة، ولم تصل بيانات الكرت بعد"
        }
        // Labeled so the remaining figure is not mistaken for anything else;
        // the mark keeps the line in right-to-left order.
        return "${RTL_MARK} المتبقي: ${parts.joinToString(" · ")}"
    }

    /** Megabytes, or gigabytes from 1024 MB up. */
    private fun formatRemainingData(bytes: Long): String {
        // 1536 MB reads as "1.5 جيجا" and 2048 MB as "2 جيجا". Below 1024 MB the figure is
        // truncated, so 700.9 MB reads as 700.
        val megabytes = bytes.toDouble() / (1024.0 * 1024.0)
        if (megabytes >= 1024.0) return "${(megabytes / 1024.0).trimZero()} جيجا"
        return "${megabytes.toLong()} ميجا"
    }

    private fun formatRemainingTime(seconds: Long): String {
        // The two largest non-zero units among days, hours and minutes.
        val days = seconds / 86400
        val hours = (seconds % 86400) / 3600
        val minutes = (seconds % 3600) / 60
        return when {
            days > 0 && hours > 0 -> "${arabicPlural(days, "يوم", "يومين", "أيام")} و${arabicPlural(hours, "ساعة", "ساعتين", "ساعات")}"
            days > 0 -> arabicPlural(days, "يوم", "يومين", "أيام")
            hours > 0 && minutes > 0 -> "${arabicPlural(hours, "ساعة", "ساعتين", "ساعات")} و${arabicPlural(minutes, "دقيقة", "دقيقتين", "دقائق")}"
            hours > 0 -> arabicPlural(hours, "ساعة", "ساعتين", "ساعات")
            else -> arabicPlural(minutes, "دقيقة", "دقيقتين", "دقائق")
        }
    }

    /**
     * Arabic does not have one grammatical form per number: singular, dual,
     * plural for three to ten, and the singular again above that.
     */
    private fun arabicPlural(count: Long, one: String, two: String, few: String): String =
        when (count) {
            // Counts of 0 and 11 or more fall to the last branch and pair the number with the
            // singular form.
            1L -> one
            2L -> two
            in 3L..10L -> "$count $few"
            else -> "$count $one"
        }

    /** "32" reads better than "32.0" for a rough estimate. */
    private fun Double.trimZero(): String {
        // The value is rounded to one decimal first, so 1.96 becomes 2.0 and reads as "2".
        val rounded = Math.round(this * 10.0) / 10.0
        return if (rounded == kotlin.math.floor(rounded)) rounded.toLong().toString() else rounded.toString()
    }

    /**
     * Raises data and time alerts once the remaining figures fall to the
     * card's thresholds, and clears the raised marks once they climb back
     * above them.
     */
    private suspend fun raiseAlertsIfDue(
        session: PortalSession,
        snapshot: PortalStatusSnapshot,
        portalUsername: String?,
    ) {
        // This falls back to the last username published to diagnostics when this page showed
        // none.
        val username = portalUsername?.trim()?.takeIf { it.isNotEmpty() }
            ?: PortalMonitorDiagnostics.state.value.portalUsername?.trim()?.takeIf { it.isNotEmpty() }
            ?: return
        val cardId = resolveCardId(username) ?: return
        AlertRules.refreshIfDue(applicationContext, container.hotspotRepository)
        val rule = AlertRules.ruleFor(applicationContext, cardId) ?: return

        val remainingBytes = snapshot.dataRemainingBytes?.value
        val remainingSeconds = snapshot.timeRemainingSeconds?.value
        // A threshold that does not parse as a number disables both raising and clearing for data.
        // The time threshold is used as a number directly.
        val dataThreshold = rule.dataThresholdBytes.toLongOrNull()
        // A card recharged above the line may cross it again later; only a
        // crossing seen now is news.
        if (remainingBytes != null && dataThreshold != null && remainingBytes > dataThreshold) {
            AlertRules.clearRaised(applicationContext, cardId, "data")
        }
        if (remainingSeconds != null && remainingSeconds > rule.timeThresholdSeconds) {
            AlertRules.clearRaised(applicationContext, cardId, "time")
        }

        if (!rule.appAlertEnabled && !rule.whatsappAlertEnabled) return

        val dataLow = rule.dataAlertEnabled &&
            remainingBytes != null && dataThreshold != null && remainingBytes <= dataThreshold
        // The raised mark is keyed by the threshold value as well as the kind, so changing the
        // threshold allows a new raise for the same card.
        if (dataLow && !AlertRules.alreadyRaised(applicationContext, cardId, "data", rule.dataThresholdBytes)) {
            raise(session, cardId, username, "data", rule, snapshot, rule.dataThresholdBytes, null)
        }

        val timeLow = rule.timeAlertEnabled &&
            remainingSeconds != null && remainingSeconds <= rule.timeThresholdSeconds
        if (!timeLow) return
        if (!AlertRules.alreadyRaised(applicationContext, cardId, "time", rule.timeThresholdSeconds.toString())) {
            raise(session, cardId, username, "time", rule, snapshot, null, rule.timeThresholdSeconds)
        }
    }

    private suspend fun raise(
        session: PortalSession,
        cardId: String,
        cardNumber: String,
        kind: String,
        rule: CardAlertRule,
        snapshot: PortalStatusSnapshot,
        threshold: String?,
        thresholdSeconds: Long?,
    ) {
        // The rule's network name stands in when the page gave none.
        val networkName = rule.networkName
        // Any error from the call, including an exception, becomes null here.
        val outcome = runCatching {
            container.hotspotRepository.raiseAlert(
                cardNumber,
                kind,
                networkName = session.portalName ?: networkName,
                statusHost = session.host,
                thresholdBytes = threshold,
                thresholdSeconds = thresholdSeconds,
                remainingBytes = snapshot.dataRemainingBytes?.value?.toString(),
                remainingSeconds = snapshot.timeRemainingSeconds?.value,
                remainingDays = snapshot.timeRemainingSeconds?.value?.let { (it / 86_400L).toInt() },
                whatsapp = rule.whatsappAlertEnabled,
                networkId = DeviceCardStore.forUsername(applicationContext, cardNumber)?.networkId,
            )
        }.getOrNull()
        // A failed raise must not mark the pair as raised.
        if (outcome == null) {
            FieldLog.error("API", "تعذّر إرسال التنبيه إلى الخادم", "الكرت" to FieldLogRedaction.shortId(cardId))
            return
        }
        // The pair is marked even when the server answers that nothing was raised, so the same
        // threshold is not sent again until the figure climbs back above it and clears the mark.
        AlertRules.markRaised(
            applicationContext,
            cardId,
            kind,
            // What distinguishes two raises of the same kind: the byte or
            // the second count, depending on the kind.
            threshold ?: thresholdSeconds?.toString().orEmpty(),
        )
        // Tell the bell this device already has the raise; best effort.
        runCatching { BellNotifier.markCurrentAsSeen(applicationContext, container.hotspotRepository) }
        // The server decides whether it was raised and with what wording.
        if (outcome.raised && rule.appAlertEnabled) {
            val title = outcome.title ?: "تنبيه استهلاك"
            val body = outcome.body.orEmpty()
            BellNotifier.notify(applicationContext, title, body)
            FieldLog.info(
                "API", "أُطلق تنبيه من الجهاز",
                "الكرت" to FieldLogRedaction.shortId(cardId),
                "النوع" to kind,
                "الشبكة" to (session.portalName ?: networkName ?: ""),
            )
        }
    }

    /** Asks the server for new bell items at most once per BELL_CHECK_INTERVAL_MS. */
    private suspend fun announceBellIfDue() {
        val now = System.currentTimeMillis()
        // The first check after start runs at once because the field starts at zero. The time is
        // stored before the call, so a failed check still waits a full interval.
        if (now - lastBellCheckMillis < BELL_CHECK_INTERVAL_MS) return
        lastBellCheckMillis = now
        BellNotifier.announceNew(applicationContext, container.hotspotRepository)
    }

    private fun notifyFinished(reason: FinishReason) {
        val text = when (reason) {
            FinishReason.SIGNED_OUT -> "انتهت جلسة الهوتسبوت. سجّل الدخول من جديد لمتابعة الاستهلاك."
            FinishReason.EXPIRED -> "توقفت متابعة الجلسة. افتح التطبيق لتشغيلها من جديد."
        }
        // Posted on the alerts channel rather than the quiet ongoing one.
        BellNotifier.ensureChannel(this)
        // Completion uses the alerts channel, so it is not hidden at minimum importance like the
        // ongoing notification.
        val notification = NotificationCompat.Builder(this, ALERT_CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("إشعار")
            .setContentText(text)
            .setContentIntent(openAppIntent())
            .setAutoCancel(true)
            .setOngoing(false)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .build()
        // A separate id keeps this notice from replacing, or being replaced by, the ongoing
        // notification.
        notificationManager().notify(FINISHED_NOTIFICATION_ID, notification)
    }

    private fun notificationManager(): NotificationManager =
        getSystemService(NOTIFICATION_SERVICE) as NotificationManager

    private fun openAppIntent(): PendingIntent {
        val intent = Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // Request codes 0 and 1 keep the open and stop intents distinct.
        return PendingIntent.getActivity(
            this, 0, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
    }

    private fun stopPendingIntent(): PendingIntent {
        val intent = Intent(this, PortalMonitorService::class.java).setAction(ACTION_STOP)
        return PendingIntent.getService(
            this, 1, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
    }

    private fun ensureChannel() {
        // Notification channels exist only from Android 8 on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        notificationManager().createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                "مراقبة جلسة الشبكة",
                NotificationManager.IMPORTANCE_MIN,
            )
        )
        // Removes the old hidden channel if it is still there.
        try {
            notificationManager().deleteNotificationChannel("portal_monitor_hidden")
        } catch (error: Throwable) {
            // Some devices reject this; the channel is then left alone.
        }
    }

    private data class StatusAttempt(
        val url: String,
        val fetched: PortalFetchResult,
        val reading: PortalReading,
    )

    /**
     * Figures replace the page's reading, NotOurNetwork skips the poll, and AskThePage falls back
     * to the page's own snapshot.
     */
    private sealed interface UsageAnswer {
        data class Figures(val snapshot: PortalStatusSnapshot) : UsageAnswer
        /** The network is not registered with the service; its cards are not followed. */
        data object NotOurNetwork : UsageAnswer
        data object AskThePage : UsageAnswer
    }

    private enum class FinishReason {
        SIGNED_OUT,
        EXPIRED,
    }

    /**
     * ACTIVE means figures were read, DEGRADED that the page arrived without figures, and WAITING
     * covers no network, unreachable pages and sessions held on another network.
     */
    private enum class MonitorState {
        ACTIVE,
        DEGRADED,
        WAITING,
    }

    companion object {
        private const val TAG = "PortalMonitor"
        const val CHANNEL_ID = "portal_monitor"
        private const val ALERT_CHANNEL_ID = "usage_alerts"
        private const val NOTIFICATION_ID = 4081
        private const val FINISHED_NOTIFICATION_ID = 4089
        private const val ACTION_REFRESH = "com.velvinor.hotspot.monitor.REFRESH"
        private const val ACTION_STOP = "com.velvinor.hotspot.monitor.STOP"

        // Right-to-left mark that opens the remaining-figures line.
        private const val RTL_MARK = "\u200f"

        private const val POLL_INTERVAL_MS = 30_000L
        // Cadence while the app is in the foreground.
        private const val FOREGROUND_POLL_INTERVAL_MS = 8_000L
        /**
         * With a 10 s base, the largest step before the ceiling is 10 s × 2⁴ = 160 s.
         */
        private const val BACKOFF_STEPS = 5
        // Cadence while the page is reached but not read.
        private const val DEGRADED_INTERVAL_MS = 120_000L
        // Retry ceiling without a Wi-Fi network.
        private const val MAX_RETRY_INTERVAL_MS = 600_000L
        // Retry ceiling while a Wi-Fi network exists.
        private const val MAX_ONLINE_RETRY_INTERVAL_MS = 120_000L

        // Cadence when the remaining data is at or near the alert threshold.
        private const val NEAR_THRESHOLD_INTERVAL_MS = 10_000L

        // Cadence when the remaining data is well above the alert threshold.
        private const val FAR_FROM_THRESHOLD_INTERVAL_MS = 90_000L

        private const val RETRY_BASE_INTERVAL_MS = 10_000L
        // Sleep while there is no Wi-Fi network at all.
        private const val OFF_NETWORK_INTERVAL_MS = 900_000L
        // Sleep while the session is held on a network that is not read.
        private const val WAITING_ON_NETWORK_INTERVAL_MS = 60_000L

        // Minimum gap between two lookups at the Velvinor service.
        private const val RADIUS_MIN_INTERVAL_MS = 30_000L
        // Gap after a failed lookup.
        private const val RADIUS_BACKOFF_MS = 300_000L

        private const val BELL_CHECK_INTERVAL_MS = 120_000L

        /** Whether the monitor's notification can be seen at all. */
        fun cardVisible(context: Context): Boolean {
            // Below Android 8, or before the channel exists, visibility is assumed.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return true
            val manager = context.getSystemService(NotificationManager::class.java) ?: return true
            if (!manager.areNotificationsEnabled()) return false
            val channel = manager.getNotificationChannel(CHANNEL_ID) ?: return true
            return channel.importance != NotificationManager.IMPORTANCE_NONE
        }

        /** Opens the channel's settings, or the app's notification settings as a fallback. */
        fun openCardSettings(context: Context) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
            val manager = context.getSystemService(NotificationManager::class.java) ?: return
            // The channel is created first so its settings screen has something to open.
            if (manager.getNotificationChannel(CHANNEL_ID) == null) {
                manager.createNotificationChannel(
                    NotificationChannel(
                        CHANNEL_ID,
                        "مراقبة جلسة الشبكة",
                        NotificationManager.IMPORTANCE_MIN,
                    )
                )
            }
            val intent = Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                .putExtra(Settings.EXTRA_CHANNEL_ID, CHANNEL_ID)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            runCatching { context.startActivity(intent) }.onFailure {
                runCatching {
                    context.startActivity(
                        Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                            .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    )
                }
            }
        }

        fun start(context: Context) {
            val intent = Intent(context.applicationContext, PortalMonitorService::class.java)
            runCatching {
                // From Android 8 on, a background start must use startForegroundService. A refused
                // start is only logged, and the service stays down.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.applicationContext.startForegroundService(intent)
                } else {
                    context.applicationContext.startService(intent)
                }
            }.onFailure {
                Log.w(TAG, "foreground start refused: ${it.javaClass.simpleName}")
            }
        }

        /** Wakes the loop and starts the service again if a live session is saved. */
        fun resume(context: Context) {
            // The poke wakes an already running loop even when no live session is found below.
            PortalMonitorWake.poke()
            val session = runCatching { PortalSessionRegistry.current(context) }.getOrNull() ?: return
            if (session.isExpired()) return
            start(context)
        }
    }
}
