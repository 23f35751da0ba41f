package com.velvinor.hotspot.data.hotspot

import com.velvinor.hotspot.hotspot.HotspotPageSignals
import com.velvinor.hotspot.system.NetworkRouting
import com.velvinor.hotspot.system.RouterDns
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.util.concurrent.TimeUnit

class NetworkProbeClient(
    private val http: OkHttpClient = OkHttpClient.Builder()
        .dns(RouterDns)
        .connectTimeout(3, TimeUnit.SECONDS)
        .readTimeout(3, TimeUnit.SECONDS)
        .followRedirects(false)
        .build(),
) {

    // A second client whose sockets come from the Wi-Fi socket factory, so requests to the
    // hotspot's own host go out over the router Wi-Fi.
    private val routerHttp: OkHttpClient = http.newBuilder()
        .socketFactory(NetworkRouting.WifiSocketFactory)
        .build()

    suspend fun detect(probeUrl: String, hotspotUrl: String? = null): NetworkProbeResult = withContext(Dispatchers.IO) {
        var fallback: NetworkProbeResult? = null
        for (candidate in buildProbeCandidates(probeUrl, hotspotUrl)) {
            // Prefer a result that names a portal; otherwise keep the first in-network result.
            val found = check(candidate)
            if (found.insideNetwork) {
                if (found.portalUrl != null) {
                    return@withContext found
                }
                if (fallback == null) {
                    fallback = found
                }
            }
        }

        fallback ?: NetworkProbeResult(insideNetwork = false)
    }

    // Reachability only: reuses detect's probe ladder.
    suspend fun isReachable(probeUrl: String): Boolean = detect(probeUrl).insideNetwork

    // Probes each distinct gateway origin on the standard hotspot paths. When the origin serves the
    // fingerprint file, askHotspot also accepts a 200 page without recognized hotspot markers.
    suspend fun detectAtGateway(origins: List<String>): NetworkProbeResult = withContext(Dispatchers.IO) {
        val seen = mutableSetOf<String>()
        for (rawOrigin in origins) {
            val base = safeUrl(rawOrigin.orEmpty())?.originOf() ?: continue
            if (!seen.add(base.toString())) continue

            val deployedFp = fetchFingerprint(base.toString())
            val insideBest = deployedFp != null

            for (path in HOTSPOT_PATHS) {
                val target = base.newBuilder().apply {
                    for (segment in path.split('/').filter { it.isNotBlank() }) addPathSegment(segment)
                }.build()

                askHotspot(target, trustAnyPage = insideBest)?.let { return@withContext it }
            }
        }
        NetworkProbeResult(insideNetwork = false)
    }

    // Accepts a redirect to an http(s) URL, or a 200 page recognized as a hotspot page. When
    // `trustAnyPage` is true, any 200 page is accepted. A page's own redirect target is used as the
    // portal when it names one. Any other response or a failed request yields null.
    private fun askHotspot(target: HttpUrl, trustAnyPage: Boolean): NetworkProbeResult? {
        val request = Request.Builder()
            .url(target)
            .header("Cache-Control", "no-cache")
            .header("User-Agent", "Velvinor-CaptivePortalProbe")
            .get()
            .build()
        return runCatching {
            http.newCall(request).execute().use { response ->
                val redirect = response.header("Location")?.let(target::resolve)?.takeIf { it.isHttpUrl() }
                when {
                    redirect != null -> found(redirect, target)
                    // Only a bounded prefix of the page body is read.
                    response.code == 200 -> {
                        val body = runCatching { response.peekBody(HOTSPOT_SNIFF_BYTES).string() }.getOrNull().orEmpty()
                        if (trustAnyPage || HotspotPageSignals.looksLikeHotspotPage(body)) {
                            val followed = HotspotPageSignals.redirectTarget(body)
                                ?.let(target::resolve)?.takeIf { it.isHttpUrl() }
                            found(followed ?: target, target)
                        } else {
                            null
                        }
                    }
                    else -> null
                }
            }
        }.getOrNull()
    }

    private fun found(portal: HttpUrl, checked: HttpUrl): NetworkProbeResult =
        NetworkProbeResult(true, portal.toString(), checked.toString())

    // Reduces a URL to its scheme://host:port origin.
    private fun HttpUrl.originOf(): HttpUrl =
        HttpUrl.Builder().scheme(scheme).host(host).port(port).build()

    // Returns the origin the portal is served under: the origin of the Location target when the
    // portal URL answers with one, otherwise the portal URL's own origin.
    suspend fun resolvePortalOrigin(portalUrl: String): String? = withContext(Dispatchers.IO) {
        val target = runCatching { portalUrl.toHttpUrlOrNull() }.getOrNull() ?: return@withContext null
        val request = Request.Builder()
            .url(target)
            .header("Cache-Control", "no-cache")
            .get()
            .build()
        runCatching {
            routerHttp.newCall(request).execute().use { response ->
                val next = response.header("Location")?.let(target::resolve) ?: target
                HttpUrl.Builder().scheme(next.scheme).host(next.host).port(next.port).build().toString()
            }
        }.getOrNull()
    }

    // Fetches one portal asset (css/js) from the portal's origin over the Wi-Fi-bound client. The
    // returned text is truncated to MAX_ASSET_CHARS; an unparsable portal URL, an unsuccessful
    // response or a failed request returns null.
    suspend fun fetchPortalAsset(portalUrl: String, path: String): String? = withContext(Dispatchers.IO) {
        val base = runCatching { portalUrl.toHttpUrlOrNull() }.getOrNull() ?: return@withContext null
        val target = HttpUrl.Builder().scheme(base.scheme).host(base.host).port(base.port).apply {
            for (segment in path.trim('/').split('/').filter { it.isNotBlank() }) addPathSegment(segment)
        }.build()
        val request = Request.Builder().url(target).header("Cache-Control", "no-cache").get().build()
        runCatching {
            routerHttp.newCall(request).execute().use { response ->
                if (!response.isSuccessful) null else response.body?.string()?.take(MAX_ASSET_CHARS)
            }
        }.getOrNull()
    }

    // Fetches the deployed page's fingerprint (`velvinor-verify.json`) from the portal's origin over
    // the Wi-Fi-bound client. Returns its text truncated to 4096 chars, or null if missing or unreadable.
    suspend fun fetchFingerprint(portalUrl: String): String? = withContext(Dispatchers.IO) {
        val base = runCatching { portalUrl.toHttpUrlOrNull() }.getOrNull() ?: return@withContext null
        val target = HttpUrl.Builder().scheme(base.scheme).host(base.host).port(base.port)
            .addPathSegment("velvinor-verify.json").build()
        val request = Request.Builder().url(target).header("Cache-Control", "no-cache").get().build()
        runCatching {
            routerHttp.newCall(request).execute().use { response ->
                if (!response.isSuccessful) null else response.body?.string()?.take(4096)
            }
        }.getOrNull()
    }

    private fun check(candidate: ProbeCandidate): NetworkProbeResult {
        val url = candidate.url
        val request = Request.Builder()
            .url(url)
            .header("Cache-Control", "no-cache")
            .header("User-Agent", "Velvinor-CaptivePortalProbe")
            .get()
            .build()

        return runCatching {
            http.newCall(request).execute().use { response ->
                val redirectedPortal = response.header("Location")
                    ?.let(url::resolve)
                    ?.takeIf { it.isHttpUrl() }
                    ?.toString()

                when {
                    // Any probe that is redirected takes the redirect target as the portal.
                    redirectedPortal != null -> NetworkProbeResult(
                        insideNetwork = true,
                        portalUrl = redirectedPortal,
                        checkedUrl = url.toString(),
                    )
                    // A public connectivity check that didn't get its expected answer was intercepted.
                    candidate.captiveProbe && !candidate.expected.isSatisfiedBy(response) ->
                        NetworkProbeResult(
                            insideNetwork = true,
                            portalUrl = url.toString(),
                            checkedUrl = url.toString(),
                        )
                    // The configured or hotspot URL answered.
                    !candidate.captiveProbe && (response.code in 200..399 || response.code == 401 || response.code == 403) ->
                        NetworkProbeResult(
                            insideNetwork = true,
                            portalUrl = if (candidate.useAsPortalUrl) url.toString() else null,
                            checkedUrl = url.toString(),
                        )
                    else -> NetworkProbeResult(insideNetwork = false, checkedUrl = url.toString())
                }
            }
        }.getOrElse {
            NetworkProbeResult(insideNetwork = false, checkedUrl = url.toString())
        }
    }

    private fun buildProbeCandidates(probeUrl: String, hotspotUrl: String?): List<ProbeCandidate> {
        val explicitUrl = probeUrl.trim()
        val configured = safeUrl(explicitUrl)
        if (explicitUrl.isNotEmpty() && configured == null) return emptyList()

        val candidates = buildList {
            configured?.let { add(ProbeCandidate(url = it, captiveProbe = false, useAsPortalUrl = false)) }
            safeUrl(hotspotUrl.orEmpty())?.let { add(ProbeCandidate(url = it, captiveProbe = false, useAsPortalUrl = true)) }
            listOf(
                "http://connectivitycheck.gstatic.com/generate_204" to ProbeExpectation.EmptyNoContent,
                "http://clients3.google.com/generate_204" to ProbeExpectation.EmptyNoContent,
                "http://www.google.com/gen_204" to ProbeExpectation.EmptyNoContent,
                "http://www.msftconnecttest.com/connecttest.txt" to ProbeExpectation.ExactText("Microsoft Connect Test"),
            ).forEach { (url, expected) ->
                safeUrl(url)?.let { add(ProbeCandidate(url = it, captiveProbe = true, useAsPortalUrl = true, expected = expected)) }
            }
        }

        val seen = mutableSetOf<String>()
        return candidates.filter { seen.add(it.url.toString()) }
    }

    private fun safeUrl(value: String): HttpUrl? {
        val url = value.trim().toHttpUrlOrNull() ?: return null
        return url.takeIf { it.isHttpUrl() }
    }

    private fun HttpUrl.isHttpUrl(): Boolean =
        scheme == "http" || scheme == "https"

    private data class ProbeCandidate(
        val url: HttpUrl,
        val captiveProbe: Boolean,
        val useAsPortalUrl: Boolean,
        val expected: ProbeExpectation = ProbeExpectation.EmptyNoContent,
    )

    private sealed interface ProbeExpectation {
        fun isSatisfiedBy(response: Response): Boolean

        object EmptyNoContent : ProbeExpectation {
            override fun isSatisfiedBy(response: Response): Boolean = response.code == 204
        }

        data class ExactText(private val text: String) : ProbeExpectation {
            override fun isSatisfiedBy(response: Response): Boolean {
                if (response.code != 200) return false
                val body = runCatching { response.peekBody(256).string() }.getOrNull()
                return body?.trim() == text
            }
        }
    }

    private companion object {
        // Paths probed on each gateway origin.
        val HOTSPOT_PATHS = listOf("login", "status", "")

        // Only this much of an untrusted page body is read when looking for hotspot markers.
        const val HOTSPOT_SNIFF_BYTES = 16 * 1024L

        // Cap on the returned asset text.
        const val MAX_ASSET_CHARS = 64 * 1024
    }
}
