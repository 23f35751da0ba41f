/*
 * Runs a periodic background check that keeps portal monitoring alive. On each run it registers
 * the captive-portal watcher, then looks for a live session, then checks for new announcements. If
 * a stored session is still valid, it restarts the monitor service. Otherwise it probes the Wi-Fi
 * gateway for a status page and stores any live session it finds. Each step is wrapped in
 * runCatching, so one failing step does not stop the next, and `jobFinished` is called once all of
 * them have run.
 */
package com.velvinor.hotspot.monitor

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.util.Log
import com.velvinor.hotspot.di.AppContainer
import com.velvinor.hotspot.diagnostics.FieldLog
import com.velvinor.hotspot.diagnostics.FieldLogRedaction
import com.velvinor.hotspot.system.CaptivePortalWatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import okhttp3.HttpUrl

/**
 * الفحص الدوري — يُؤكد أن الخدمة الدائمة ما زالت حيّة.
 *
 * بصلاحيات الشبكة *يُقرّر نظام أندرويد* موعد تشغيله، فالمدة بينهما لا تُضمَن.
 */
class PortalWatchJobService : JobService() {

    /**
     * SupervisorJob keeps one failed child from cancelling the scope for later runs; IO suits the
     * network probing done here.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * Holds the running coroutine so onStopJob can cancel it.
     */
    private var work: Job? = null

    /** يُبنَى عند التشغيل لا عند الصنع. */
    private val container by lazy { AppContainer(applicationContext) }

    override fun onStartJob(params: JobParameters): Boolean {
        work = scope.launch {
            // A registration failure is swallowed silently, unlike the two steps below, which log
            // it.
            runCatching { CaptivePortalWatcher.register(applicationContext) }
            // أولاً: ألم تتجدّد الجلسة بطريقة ما؟ (دخول يدوي، أو ما أعاده النظام)
            runCatching { checkForLiveSession() }
                .onFailure { Log.w(TAG, "portal watch failed: ${it::class.java.simpleName}") }
            // ثانياً: ألم يُنشر إعلان جديد؟
            runCatching {
                com.velvinor.hotspot.monitor.BellNotifier.announceNew(
                    applicationContext,
                    container.hotspotRepository,
                )
            }.onFailure { Log.w(TAG, "bell check failed: ${it::class.java.simpleName}") }

            // Passing false asks for no backoff retry of this run, while the periodic schedule
            // stays in place. A cancelled run never reaches this line.
            jobFinished(params, false)
        }
        // True tells the system the work continues on the coroutine and ends with the jobFinished
        // call above.
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        work?.cancel()
        return true // يُعاد طلبها وقتما يَصلح الجهاز
    }

    override fun onDestroy() {
        // Cancels any run still in flight when the service is torn down.
        scope.cancel()
        super.onDestroy()
    }

    private suspend fun checkForLiveSession() {
        val context = applicationContext

        // A live stored session ends the check here; a missing or expired one leads to probing the
        // portal.
        PortalSessionRegistry.current(context)?.let { existing ->
            if (!existing.isExpired()) {
                FieldLog.info("MON", "فحص دوري: توجد جلسة — التأكد أن الخدمة تعمل")
                PortalMonitorService.start(context)
                return
            }
        }

        val network = currentWifiNetwork() ?: return // لا واي‌فاي
        val origin = portalOrigin(network) ?: return
        val http = PortalStatusHttpClient()
        val reader = PortalPageReader(context)
        val identity = PortalNetworkIdentity.of(context, network)
        // A null seed means the origin could not become a session, so nothing is probed.
        val seed = PortalSession.create(
            statusUrl = origin,
            cookies = emptyMap(),
            networkKey = network.networkHandle.toString(),
            networkIdentity = identity,
            hotspotCardId = null,
        ) ?: return

        // The candidate list can grow during the loop. For example, with 3 URLs, if index 1
        // returns an UNKNOWN page linking 2 URLs and one of them is already listed, the list
        // becomes 4 and indexes 2 and 3 are still tried.
        var candidates = seed.candidateStatusUrls()
        var index = 0
        var legacySpaHintWasUsed = false
        while (index < candidates.size) {
            val url = candidates[index]
            // The index is advanced before fetching, so the `continue` on a failed fetch moves on
            // to the next URL.
            index++
            val fetch = http.fetch(seed, network, url) ?: continue
            val reading = reader.read(seed.host, fetch.html)
            if (reading.kind == PortalPageKind.STATUS) {
                // إثبات من الخادم أن الجلسة حيّة.
                val session = seed.copy(
                    statusUrl = url,
                    cookies = fetch.cookies,
                    portalName = PortalNameReader.read(fetch.html),
                    statusUrlConfirmed = reading.snapshot.hasMeasurements,
                ).learnIdentity(identity)
                PortalSessionRegistry.replace(context, session)
                Log.i(TAG, "found a live session on ${session.host} without a sign-in")
                FieldLog.info(
                    "MON",
                    "عُثر على جلسة قائمة بلا تسجيل دخول داخل التطبيق",
                    "العنوان" to FieldLogRedaction.url(url),
                    "اسم الشبكة" to (session.portalName ?: ""),
                )
                PortalMonitorService.start(context)
                return
            }
            // تُضاف روابط الحالة المكتشفة في الصفحة مرة واحدة فقط.
            if (!legacySpaHintWasUsed && reading.kind == PortalPageKind.UNKNOWN) {
                val found = PortalLinkFinder.statusCandidates(fetch.html, baseUrl = url)
                if (found.isNotEmpty()) {
                    // Only links not already listed are appended, so no URL is fetched twice
                    // through this path.
                    candidates = candidates + found.filterNot { it in candidates }
                    legacySpaHintWasUsed = true
                }
            }
        }
    }

    private fun currentWifiNetwork(): Network? {
        val manager = getSystemService(ConnectivityManager::class.java) ?: return null
        // Takes the first network reporting Wi-Fi transport in the order the system lists them; it
        // returns null when there is none.
        return manager.allNetworks.firstOrNull { network ->
            manager.getNetworkCapabilities(network)
                ?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
        }
    }

    private fun portalOrigin(network: Network): String? {
        val manager = getSystemService(ConnectivityManager::class.java) ?: return null
        // The gateway of the first default route that has one is used as the portal host.
        val gateway = manager.getLinkProperties(network)?.routes
            ?.firstOrNull { it.isDefaultRoute && it.gateway != null }
            ?.gateway?.hostAddress
            ?: return null
        // Builds a plain http URL with the gateway as host and the root path, so the result ends
        // in "/".
        return HttpUrl.Builder().scheme("http").host(gateway).build().toString()
    }

    companion object {
        private const val TAG = "PortalMonitor"
        private const val JOB_ID = 4081
        /**
         * 15 × 60 × 1000 = 900000 ms.
         */
        private const val INTERVAL_MS = 15 * 60 * 1000L

        fun schedule(context: Context) {
            // Scheduling under the fixed JOB_ID means a repeated call replaces the existing job
            // rather than adding another one.
            val scheduler = context.getSystemService(JobScheduler::class.java) ?: return
            val job = JobInfo.Builder(
                JOB_ID,
                ComponentName(context, PortalWatchJobService::class.java),
            )
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED)
                .setPersisted(true) // يَنجو من إعادة التشغيل
                .setPeriodic(INTERVAL_MS) // الحدّ الأدنى الذي يفرضه أندرويد
                .build()

            // Only the exception class is logged.
            runCatching { scheduler.schedule(job) }
                .onFailure { Log.w(TAG, "could not schedule the portal watch: ${it::class.java.simpleName}") }
        }
    }
}
