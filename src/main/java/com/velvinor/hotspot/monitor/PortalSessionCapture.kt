package com.velvinor.hotspot.monitor

import android.content.Context
import android.net.ConnectivityManager
import android.webkit.CookieManager
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Build a [PortalSession] from a captured logged-in status URL plus the WebView's
 * cookies for it. A transient login/redirect page is promoted to its `/status` sibling.
 * Returns null when the URL can't be parsed, is a connectivity-check URL, or isn't http(s).
 */
fun buildPortalSession(
    statusUrl: String,
    networkKey: String?,
    networkIdentity: String?,
    hotspotCardId: String?,
): PortalSession? {
    val probe = statusUrl.toHttpUrlOrNull() ?: return null
    // Never capture a session on a connectivity-check URL.
    if (isConnectivityCheckUrl(statusUrl)) return null
    val origin = HttpUrl.Builder()
        .scheme(probe.scheme).host(probe.host).port(probe.port)
        .build().toString()
    // Transient relay/redirect pages are replaced by the status page under the same origin.
    val url = if (TRANSIENT_LOGIN_PAGES.any { probe.encodedPath.endsWith(it, ignoreCase = true) }) {
        "${origin.trimEnd('/')}/status".toHttpUrlOrNull() ?: probe
    } else probe
    val cookieManager = runCatching { CookieManager.getInstance() }.getOrNull()
    runCatching { cookieManager?.flush() }
    val cookieLookup: (String) -> String? = { candidate ->
        runCatching { cookieManager?.getCookie(candidate) }.getOrNull()
    }
    val fromWebView = PortalCookies.fromWebView(
        rawCookieFor = cookieLookup,
        statusUrl = url.toString(),
        originUrl = origin,
    )
    return PortalSession.create(url.toString(), fromWebView, networkKey, networkIdentity, hotspotCardId)
}

/**
 * The network's page at [pageUrl], reached after its login form was sent from the app, read as the
 * monitor reads it (on the network the process is bound to, else the active one): once it shows
 * the client signed in (its status page, or the login's answer) rather than the login form, its
 * session is kept and the monitor started on it. Returns whether it was kept.
 */
suspend fun capturePortalSession(context: Context, connectivity: ConnectivityManager, pageUrl: String): Boolean {
    val network = connectivity.boundNetworkForProcess ?: connectivity.activeNetwork ?: return false
    val session = buildPortalSession(
        pageUrl, network.networkHandle.toString(), PortalNetworkIdentity.of(context, network), null,
    ) ?: return false
    val page = PortalStatusHttpClient().fetch(session, network) ?: return false
    if (PortalPageReader(context).read(session.host, page.html).kind == PortalPageKind.LOGIN) return false
    PortalSessionRegistry.replace(context, session)
    PortalMonitorService.start(context)
    return true
}

/** Transient portal pages used to reach a hotspot status page. */
private val TRANSIENT_LOGIN_PAGES = listOf("/alogin.html", "/redirect.html", "/rlogin.html")

/** Connectivity-check hosts; a session is never captured on one of them. */
private val CONNECTIVITY_CHECK_HOSTS = setOf(
    "connectivitycheck.gstatic.com", "connectivitycheck.android.com",
    "clients1.google.com", "clients3.google.com", "", "google.com",
    "", "captive.apple.com", "",
    "www.msftconnecttest.com", "msftconnecttest.com", "",
    "detectportal.firefox.com",
)

fun isConnectivityCheckUrl(url: String?): Boolean {
    val host = url?.toHttpUrlOrNull()?.host?.lowercase() ?: return false
    return host in CONNECTIVITY_CHECK_HOSTS
}
