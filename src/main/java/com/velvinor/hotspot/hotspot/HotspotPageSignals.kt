package com.velvinor.hotspot.hotspot

import kotlin.text.RegexOption

/**
 * Cheap, regex-based classifiers for RouterOS hotspot pages.
 */
object HotspotPageSignals {
    /** Redirect stubs are tiny by nature; cap how much we scan for them. */
    private const val REDIRECT_STUB_LIMIT = 2048

    private val ROUTEROS_MARKERS = listOf(
        "\$(link-login",
        "\$(link-login-only",
        "\$(link-logout",
        "\$(link-status",
        "\$(link-orig",
        "\$(hostname)",
        "\$(username)",
        "mikrotik hotspot",
        "hotspot > login",
        "hotspot login",
    )

    private val STATUS_MARKERS = listOf(
        "bytes-in",
        "bytes-out",
        "session-time-left",
        "session time left",
        "uptime",
        "الوقت المتبقي",
        "التحميل المتبقي",
    )

    private val USERNAME_FIELDS = listOf(
        "name=\"username\"",
        "name='username'",
        "name=username",
        "name=\"user\"",
        "name='user'",
    )

    private val metaRefresh = Regex(
        """<meta[^>]+http-equiv\s*=\s*["']?refresh["']?[^>]*url\s*=\s*([^"'>\s]+)""",
        RegexOption.IGNORE_CASE,
    )
    private val scriptLocation = Regex(
        """(?:window\.)?location(?:\.href)?\s*(?:=|\.replace\s*\(\s*)\s*["']([^"']+)["']""",
        RegexOption.IGNORE_CASE,
    )

    /** True when a fetched page looks like a RouterOS hotspot login/status page. */
    fun looksLikeHotspotPage(body: String?): Boolean {
        if (body.isNullOrBlank()) return false
        val lowered = body.lowercase()

        // RouterOS placeholders and unmistakeable product strings are decisive.
        if (ROUTEROS_MARKERS.any { lowered.contains(it.lowercase()) }) return true

        // Two or more generic status words is a strong hotspot portal signal.
        val statusHits = STATUS_MARKERS.count { lowered.contains(it) }
        if (statusHits >= 2) return true

        // A login form with a username field also counts.
        if ("<form" in lowered && USERNAME_FIELDS.any { lowered.contains(it) }) return true

        return false
    }

    /** Extracts a meta-refresh or window.location target from a tiny stub page. */
    fun redirectTarget(body: String?): String? {
        if (body == null || body.length > REDIRECT_STUB_LIMIT) return null
        metaRefresh.find(body)?.let { return it.groupValues[1].trim().trim(*charArrayOf()) }
        scriptLocation.find(body)?.let { return it.groupValues[1].trim() }
        return null
    }
}
