package com.velvinor.hotspot.system

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import com.velvinor.hotspot.config.AppConfig
import com.velvinor.hotspot.diagnostics.FieldLog
import java.net.InetAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javax.net.SocketFactory
import okhttp3.Dns
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * يختار الشبكة التي تُوجَّه إليها طلبات الخادم: الواي فاي غير المسنودة إن
 * كانت تصل إلى الخادم، أو شبكة مسنودة بديلة عن شبكة العملية المربوطة.
 */
object NetworkRouting {

    @Volatile
    private var cm: ConnectivityManager? = null
    fun init(context: Context) {
        // Only the first call sets the manager; later contexts are ignored.
        if (cm == null) {
            cm = context.applicationContext
                .getSystemService(ConnectivityManager::class.java)
        }
    }

    /**
     * أوّل شبكة Wi-Fi ليست VPN، سواء أكانت مسنودة أم لا.
     */
    fun currentWifi(): Network? {
        val c = cm ?: return null
        return c.allNetworks.firstOrNull { n ->
            val caps = c.getNetworkCapabilities(n) ?: return@firstOrNull false
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) &&
                !caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
        }
    }

    /** هل الشبكة موجودة بعدُ. */
    fun exists(network: Network): Boolean = cm?.getNetworkCapabilities(network) != null

    /**
     * الشبكة التي تُربَط بها طلبات الخادم:
     * - الواي فاي غير المسنودة التي يصل منها الجسّ إلى الخادم → هي بعينها.
     * - شبكة العملية المربوطة غير مسنودة → أوّل شبكة مسنودة أخرى، والواي فاي
     *   مقدّمة على غيرها.
     * - غير ذلك فلا موجَّه (null).
     */
    fun apiOverride(): Network? {
        val c = cm ?: return null
        val wifi = currentWifi()
        // Validated Wi-Fi is skipped here and falls through to the bound-network rule.
        if (wifi != null && !validated(c, wifi) && wifiReachesApi(wifi)) return wifi
        val bound = c.boundNetworkForProcess ?: return null
        if (validated(c, bound)) return null
        // Wi-Fi sorts as 0 and others as 1, so validated Wi-Fi wins; null when no other validated
        // network exists.
        return c.allNetworks
            .filter { it != bound && validated(c, it) }
            .minByOrNull { n ->
                if (c.getNetworkCapabilities(n)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true) 0 else 1
            }
    }

    // نتيجة آخر جسّ للوصول إلى الخادم عبر الواي فاي.
    private class Probe(val network: Network, val ok: Boolean, val atMillis: Long)

    @Volatile private var probe: Probe? = null

    // الجسّ الجاري وشبكته، مع القفل الذي ينتظره المستدعون.
    @Volatile private var inFlight: Pair<Network, CountDownLatch>? = null

    private val probeLock = Any()

    /**
     * هل الواي فاي تخدم الخادم *الآن*؟ جسّ حقيقي بمقابسها وحلّالها.
     */
    private fun wifiReachesApi(wifi: Network): Boolean {
        val now = System.currentTimeMillis()
        // النتيجة الإيجابيّة تبقى صالحة دقيقة، والسالبة عشرين ثانية.
        val cached = probe
        // The cache holds one network. A success at t=0 is reused while now-t < 60000 ms and a
        // failure while now-t < 20000 ms; any other network triggers a new probe.
        if (cached != null && cached.network == wifi &&
            now - cached.atMillis < if (cached.ok) 60_000L else 20_000L
        ) return cached.ok
        // جسّ واحد لكلّ شبكة في آنٍ واحد: المستدعون يتشاركون قفله وينتظرونه
        // مهلة قصيرة ثم يأخذون ما وُجد من نتيجة.
        fun finish(ok: Boolean, latch: CountDownLatch) {
            // The result is stored before the latch is released, so woken waiters already see it
            // in `probe`.
            probe = Probe(wifi, ok, System.currentTimeMillis())
            // Clears only its own entry; a newer probe started for a different network keeps its
            // slot.
            synchronized(probeLock) { if (inFlight?.second === latch) inFlight = null }
            latch.countDown()
            // Logging runs after the latch is released and its failures are swallowed, so it
            // cannot delay or change the result.
            runCatching {
                FieldLog.info(
                    "API", if (ok) "الخادم متاح عبر الواي فاي قبل الدخول" else "الخادم غير متاح عبر الواي فاي قبل الدخول",
                )
            }
        }
        val latch = synchronized(probeLock) {
            // Callers for the same network share the running probe's latch; a different network
            // replaces `inFlight` and starts its own thread.
            inFlight?.takeIf { it.first == wifi }?.second
                ?: CountDownLatch(1).also { fresh ->
                    inFlight = wifi to fresh
                    Thread({
                        val ok = try {
                            // عميلٌ مربوط بتلك الشبكة وحدها، وحلّاله منها أيضاً
                            // فلا يتسرّب الجسّ إلى شبكة أخرى.
                            val client = OkHttpClient.Builder()
                                .socketFactory(wifi.socketFactory)
                                .dns(object : Dns { override fun lookup(hostname: String) = wifi.getAllByName(hostname).toList() })
                                .connectTimeout(2, TimeUnit.SECONDS)
                                .readTimeout(2, TimeUnit.SECONDS)
                                .callTimeout(3, TimeUnit.SECONDS)
                                .followRedirects(false)
                                .followSslRedirects(false)
                                .build()
                            // Yields ".../api/v1/app/health" whether or not the base ends with a
                            // slash.
                            val health = AppConfig.apiBase("https://api-host.example/api/v1/").trimEnd('/') + "/app/health"
                            val reached = client.newCall(Request.Builder().url(health).get().build()).execute().use {
                                // Counts only a 200 whose body contains the marker text; any other
                                // 200 page is a failure.
                                it.code == 200 && it.body?.string()?.contains("hotspot-api") == true
                            }
                            // Drops pooled connections bound to this network once the probe is
                            // done.
                            client.connectionPool.evictAll()
                            reached
                        } catch (_: Throwable) { false }
                        finish(ok, fresh)
                    }, "wifi-api-probe").apply { isDaemon = true; start() }
                }
        }
        // Waits at most 1.5 s although the probe may run up to 3 s, so an early caller can get
        // false while a later call reads the finished result from the cache.
        latch.await(PROBE_WAIT_MS, TimeUnit.MILLISECONDS)
        // لم تصل نتيجة لهذه الشبكة بعدُ → false.
        return probe?.takeIf { it.network == wifi }?.ok == true
    }

    /**
     * إحماء الجسّ في الخلفية حين تكون الواي فاي الحالية غير مسنودة.
     */
    fun prewarm() {
        val c = cm ?: return
        val wifi = currentWifi() ?: return
        if (!validated(c, wifi)) {
            // Runs on its own thread because the probe can block the caller for up to 1.5 s.
            Thread({ runCatching { wifiReachesApi(wifi) } }, "wifi-api-prewarm").apply { isDaemon = true; start() }
        }
    }

    private fun validated(c: ConnectivityManager, n: Network): Boolean {
        val caps = c.getNetworkCapabilities(n) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }

    /** حلّ الاسم عبر شبكة [apiOverride]، أو null إن لم تكن أو تعذّر الحلّ. */
    fun lookup(hostname: String): List<InetAddress>? {
        val n = apiOverride() ?: return null
        return try {
            n.getAllByName(hostname).toList()
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * مقابس مربوطة بالواي فاي الحالية، وإلا فالمصنع الافتراضي.
     */
    object WifiSocketFactory : SocketFactory() {
        private fun currentFactory() = currentWifi()?.socketFactory ?: getDefault()
        override fun createSocket() = currentFactory().createSocket()
        override fun createSocket(host: String, port: Int) = currentFactory().createSocket(host, port)
        override fun createSocket(host: String, port: Int, localHost: InetAddress, localPort: Int) =
            currentFactory().createSocket(host, port, localHost, localPort)
        override fun createSocket(host: InetAddress, port: Int) = currentFactory().createSocket(host, port)
        override fun createSocket(address: InetAddress, port: Int, localAddress: InetAddress, localPort: Int) =
            currentFactory().createSocket(address, port, localAddress, localPort)
    }

    /**
     * مقابس مربوطة بشبكة [apiOverride]، وإلا فالمصنع الافتراضي.
     */
    object ApiSocketFactory : SocketFactory() {
        /**
         * Resolved for every new socket, so each one may wait on the Wi-Fi probe.
         */
        private fun currentFactory() = apiOverride()?.socketFactory ?: getDefault()
        override fun createSocket() = currentFactory().createSocket()
        override fun createSocket(host: String, port: Int) = currentFactory().createSocket(host, port)
        override fun createSocket(host: String, port: Int, localHost: InetAddress, localPort: Int) =
            currentFactory().createSocket(host, port, localHost, localPort)
        override fun createSocket(host: InetAddress, port: Int) = currentFactory().createSocket(host, port)
        override fun createSocket(address: InetAddress, port: Int, localAddress: InetAddress, localPort: Int) =
            currentFactory().createSocket(address, port, localAddress, localPort)
    }

    // أقصى انتظار لنتيجة الجسّ.
    private const val PROBE_WAIT_MS = 1500L
}
