/*
 * Fetches a router portal page over a given Android Network and returns its HTML with merged
 * cookies, or null on any failure. fetch builds no-cache headers plus the session's cookie header,
 * runs a blocking OkHttp call on the IO dispatcher through clientFor, and logs each outcome.
 * Clients are cached per network handle in a shared concurrent map, and forget and
 * releaseAllExcept drop them and evict their pooled connections. NetworkDns resolves names through
 * the same network and falls back to the router's local lookup.
 */
package com.velvinor.hotspot.monitor

import android.net.Network
import com.velvinor.hotspot.diagnostics.FieldLog
import com.velvinor.hotspot.diagnostics.FieldLogRedaction
import com.velvinor.hotspot.system.RouterDns
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Dns
import okhttp3.Headers
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * عميل HTTP متخصص بصفحة بوابة الراوتر.
 *
 *  - عميل OkHttp لكل شبكة راوتر (socketFactory + DNS المرتبط بالشبكة).
 *  - يتبع إعادة التوجيه، وتُدمج الكوكيز من الرد النهائي.
 *  - الرد غير الناجح يُسجَّل ويُعاد null.
 */
class PortalStatusHttpClient {
    /**
     * Keyed by Network.networkHandle, so repeated fetches on one network reuse a client and its
     * connection pool until forget or releaseAllExcept removes it.
     */
    private val clients = ConcurrentHashMap<Long, OkHttpClient>()

    suspend fun fetch(
        session: PortalSession,
        network: Network,
        statusUrl: String = session.statusUrl,
    ): PortalFetchResult? = withContext(Dispatchers.IO) {
        // An unparsable URL returns null without logging or any network call.
        val url = statusUrl.toHttpUrlOrNull() ?: return@withContext null
        val headers = Headers.Builder()
            .add("Cache-Control", "no-cache")
            .add("Pragma", "no-cache")
            .add("Accept", "application/json,text/html,application/xhtml+xml")
            .add("User-Agent", "Velvinor-PortalMonitor")
        // If adding the header throws, the failure is swallowed and the request goes out without
        // cookies.
        PortalCookies.toHeader(session.cookies)
            ?.let { runCatching { headers.addUnsafeNonAscii("Cookie", it) } }

        // Any builder exception yields null instead of propagating.
        val request = runCatching {
            Request.Builder().url(url).headers(headers.build()).get().build()
        }.getOrNull() ?: return@withContext null

        val startedAt = System.currentTimeMillis()
        runCatching {
            // execute blocks, hence the IO dispatcher, and use closes the response on every path.
            // elapsed is taken before the body is read.
            clientFor(network).newCall(request).execute().use { response ->
                val elapsed = System.currentTimeMillis() - startedAt
                if (!response.isSuccessful) {
                    FieldLog.warn(
                        "PORTAL",
                        "صفحة البورتال ردّت برمز ${response.code}",
                        "العنوان" to FieldLogRedaction.url(statusUrl),
                        "المدة" to "${elapsed}ms",
                    )
                    // Returns from withContext directly, so a non-2xx code yields null without
                    // reaching getOrElse.
                    return@withContext null
                }
                // Merged against the last request's URL, so cookies set after redirects are scoped
                // to the page actually served.
                val cookies = PortalCookies.merge(
                    session.cookies,
                    response.request.url,
                    response,
                )
                // peekBody copies at most 262144 bytes (256 × 1024), so a larger page is truncated
                // at that size before decoding.
                val body = response.peekBody(MAX_BODY_BYTES).string()
                // Compared as strings, so a URL that OkHttp normalizes, for example by adding a
                // trailing slash, logs as a different final address even without a redirect.
                val finalUrl = response.request.url.toString()
                FieldLog.info(
                    "PORTAL",
                    "قراءة صفحة البورتال",
                    "العنوان" to FieldLogRedaction.url(statusUrl),
                    "استقر على" to if (finalUrl == statusUrl) "" else FieldLogRedaction.url(finalUrl),
                    "الحجم" to "${body.length} حرف",
                    "المدة" to "${elapsed}ms",
                    "الكوكيز" to cookies.keys.joinToString(","),
                )
                PortalFetchResult(html = body, cookies = cookies)
            }
        }.getOrElse { error ->
            FieldLog.warn(
                "PORTAL",
                "تعذر الوصول: ${error.javaClass.simpleName}",
                "العنوان" to FieldLogRedaction.url(statusUrl),
                "المدة" to "${System.currentTimeMillis() - startedAt}ms",
                "الرسالة" to error.message.orEmpty(),
            )
            // Any thrown exception, including timeouts and DNS failures from NetworkDns, is logged
            // and turned into null.
            null
        }
    }

    internal fun clientFor(network: Network): OkHttpClient =
        clients.getOrPut(network.networkHandle) {
            // Timeouts are 4 seconds to connect and 8 to read. retryOnConnectionFailure lets
            // OkHttp retry another route after a failed connection.
            OkHttpClient.Builder()
                // المقبس على شبكة الراوتر، فيصل الطلب للبوابة مباشرة
                // دون أن يحوّله أندرويد إلى شبكة أخرى.
                .socketFactory(network.socketFactory)
                .dns(NetworkDns(network))
                .connectTimeout(CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .readTimeout(READ_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .followRedirects(true)
                .followSslRedirects(true)
                .retryOnConnectionFailure(true)
                .build()
        }

    /**
     * A null network does nothing. Otherwise the cached client is removed and its pooled
     * connections evicted, so the next fetch on that handle builds a fresh client.
     */
    fun forget(network: Network?) {
        network?.networkHandle?.let { handle ->
            clients.remove(handle)?.connectionPool?.evictAll()
        }
    }

    fun releaseAllExcept(network: Network?) {
        // With null, keep matches no Long key, so every client is released.
        val keep = network?.networkHandle
        // filter copies the keys into a list first, so the map is not modified while it is being
        // iterated.
        clients.keys
            .filter { it != keep }
            .forEach { handle -> clients.remove(handle)?.connectionPool?.evictAll() }
    }

    private class NetworkDns(private val network: Network) : Dns {
        override fun lookup(hostname: String): List<InetAddress> {
            // A lookup failure on the network becomes an empty list instead of an exception.
            val self = runCatching {
                network.getAllByName(hostname).toList()
            }.getOrDefault(emptyList())

            // إن أعاد DNS الشبكة عنواناً محلياً نعتمده، وإلا نقدّم
            // نتيجة DNS الراوتر المحلي إن وُجدت.
            val hasPrivateRoute = self.any { it.isSiteLocalAddress }
            // Site-local covers 10/8, 172.16/12 and 192.168/16. One such address is enough to
            // return the whole list unchanged.
            if (hasPrivateRoute) return self

            val routerDns = RouterDns.localLookup(hostname)
            // The router lookup comes first, then the network's public addresses, then
            // UnknownHostException, which fails the call.
            return when {
                routerDns.isNotEmpty() -> routerDns
                self.isNotEmpty() -> self
                else -> throw UnknownHostException(hostname)
            }
        }
    }

    private companion object {
        const val CONNECT_TIMEOUT_SECONDS = 4L
        const val READ_TIMEOUT_SECONDS = 8L
        const val MAX_BODY_BYTES = 256L * 1024L
        const val USER_AGENT = "Velvinor-PortalMonitor"
    }
}
