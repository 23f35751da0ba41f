package com.velvinor.hotspot.monitor

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * A captured captive-portal session: the logged-in status URL discovered on the
 * reached page, the cookies the hotspot set during login, and the origin we
 * successfully got the page from.
 *
 * The captured [statusUrl] is only an initial candidate: some portals report
 * status on a different path than where the login redirect lands. [originUrl]
 * lets the client probe common status paths underneath that origin, and
 * [discoveredStatusUrls] records any further status URLs learned later.
 *
 * [knownIdentities] collects the account identifiers learned for this session, and
 * [lastSuccessMillis] lets a stale captured session expire after [SESSION_TTL_MILLIS].
 */
data class PortalSession(
    val statusUrl: String,
    val originUrl: String,
    val host: String,
    val cookies: Map<String, String>,
    val networkKey: String?,
    /** Single-account identity captured when the session was built. */
    val networkIdentity: String? = null,
    /** Every account identifier learned for this session. */
    val knownIdentities: Set<String> = emptySet(),
    /** The hotspot name as the captive portal labels it. Null if the portal never named itself. */
    val portalName: String? = null,
    /** Extra status urls, tried after the captured [statusUrl] and the fallback paths. */
    val discoveredStatusUrls: List<String> = emptyList(),
    /** The hotspot we're logged into. */
    val hotspotCardId: String?,
    val capturedAtMillis: Long = System.currentTimeMillis(),
    /** Last time a replayed call verified our account; the TTL clock runs from here. */
    val lastSuccessMillis: Long = 0L,
    /** True once the captured status URL has answered for our account. */
    val statusUrlConfirmed: Boolean = false,
) {
    /** Candidate status URLs, most likely first, de-duplicated and capped. */
    fun candidateStatusUrls(): List<String> {
        val origin = originUrl.trimEnd('/')
        return (listOf(statusUrl) + FALLBACK_PATHS.map { "$origin$it" } + discoveredStatusUrls)
            .distinct()
            .take(MAX_CANDIDATES)
    }

    /** This session with [identity] added to [knownIdentities] (no-op for null/blank). */
    fun learnIdentity(identity: String?): PortalSession =
        if (identity.isNullOrBlank() || identity in knownIdentities) this
        else copy(knownIdentities = (knownIdentities + identity)
            .toList().takeLast(MAX_KNOWN_IDENTITIES).toSet())

    /** This session with any newly seen [urls] appended to [discoveredStatusUrls]. */
    fun learnStatusUrls(urls: List<String>): PortalSession {
        val fresh = urls.filter { it != statusUrl && it !in discoveredStatusUrls }
        if (fresh.isEmpty()) return this
        return copy(discoveredStatusUrls =
            (discoveredStatusUrls + fresh).takeLast(MAX_DISCOVERED_URLS))
    }

    /**
     * True only when a named hotspot contradicts the session's captured portal name.
     * False when either side is missing or blank. Comparison ignores case.
     */
    fun contradictsPortalName(name: String?): Boolean {
        val reference = portalName?.takeIf { it.isNotBlank() } ?: return false
        val actual = name?.takeIf { it.isNotBlank() } ?: return false
        return !reference.equals(actual, ignoreCase = true)
    }

    fun isExpired(now: Long = System.currentTimeMillis()): Boolean {
        val anchor = if (lastSuccessMillis > 0) lastSuccessMillis else capturedAtMillis
        return now - anchor > SESSION_TTL_MILLIS
    }

    /** Replace missing collections and drop blank entries (defensive against bad saved data). */
    fun normalized(): PortalSession = copy(
        cookies = cookies ?: emptyMap(),
        knownIdentities = (knownIdentities ?: emptySet()).filter { it.isNotBlank() }.toSet(),
        discoveredStatusUrls = (discoveredStatusUrls ?: emptyList()).filter { it.isNotBlank() },
    )

    companion object {
        /** Cap on candidate status URLs. */
        private const val MAX_CANDIDATES = 16
        /** Bounds the learned-URL memory. */
        private const val MAX_DISCOVERED_URLS = 4
        private const val MAX_KNOWN_IDENTITIES = 8

        /** A captured session this old (twelve hours) is treated as expired. */
        const val SESSION_TTL_MILLIS: Long = 12L * 60L * 60L * 1000L

        /**
         * Common status endpoints to probe under the portal origin when the
         * captured URL (often the portal's root page) isn't the real one.
         */
        private val FALLBACK_PATHS = listOf(
            "/status?var=callBack", "/status", "/status.html", "/json/status",
            "/cgi-bin/status", "/user/status", "/userstatus", "/portal/status", "/account",
        )

        /**
         * Build a session from a captured logged-in status URL + the WebView cookies
         * for it. Returns null unless [statusUrl] is a real http(s) URL.
         *
         * [cookies] is the `name->value` map; entries with blank names are dropped.
         * [networkIdentity], when not blank, is seeded into [PortalSession.knownIdentities].
         */
        fun create(
            statusUrl: String,
            cookies: Map<String, String>,
            networkKey: String?,
            networkIdentity: String?,
            hotspotCardId: String?,
        ): PortalSession? {
            val url = statusUrl.toHttpUrlOrNull() ?: return null
            if (url.scheme !in setOf("http", "https")) return null
            val cleaned = cookies.filterKeys { it.isNotBlank() }
            val origin = HttpUrl.Builder()
                .scheme(url.scheme).host(url.host).port(url.port)
                .build().toString()
            return PortalSession(
                statusUrl = url.toString(),
                originUrl = origin,
                host = url.host,
                cookies = LinkedHashMap(cleaned),
                networkKey = networkKey,
                networkIdentity = networkIdentity,
                knownIdentities = setOfNotNull(networkIdentity?.takeIf { it.isNotBlank() }),
                hotspotCardId = hotspotCardId,
            )
        }
    }
}
