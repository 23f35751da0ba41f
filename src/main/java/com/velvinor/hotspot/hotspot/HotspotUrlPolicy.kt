/*
 * Decides which URLs may be loaded, based on a list of configured origins. The configured URLs are
 * parsed once, filtered to http and https, and deduplicated by scheme, host and port. canLoad
 * requires an exact origin match, while canLoadHttp and its alias accept any http(s) URL.
 */
package com.velvinor.hotspot.hotspot

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

class HotspotUrlPolicy(
    trustedHotspotUrl: String,
    additionalTrustedUrls: List<String> = emptyList(),
) {
    /**
     * The primary URL goes first so that startUrl returns it, and entries that cannot be parsed
     * are dropped.
     */
    private val trustedUrls = listOf(trustedHotspotUrl)
        .plus(additionalTrustedUrls)
        .mapNotNull { it.trim().toHttpUrlOrNull() }
        .filter { it.scheme == "http" || it.scheme == "https" }
        .distinctBy { "${it.scheme}://${it.host}:${it.port}" }

    fun startUrl(): String? = trustedUrls.firstOrNull()?.toString()

    fun canLoad(candidateUrl: String?): Boolean {
        // With no valid configured URL, nothing passes this check.
        if (trustedUrls.isEmpty()) return false
        val candidate = candidateUrl?.trim().orEmpty().toHttpUrlOrNull() ?: return false
        if (!candidate.isHttpOrHttps()) return false
        // Path and query are ignored, and HttpUrl fills in the scheme's default port, so an
        // explicit :80 matches an http URL with no port.
        return trustedUrls.any {
            candidate.scheme == it.scheme &&
                candidate.host.equals(it.host, ignoreCase = true) &&
                candidate.port == it.port
        }
    }

    /**
     * Accepts any HTTP(S) URL, regardless of host.
     * Navigations must still pass the strict trusted-host [canLoad] check.
     */
    fun canLoadHttp(candidateUrl: String?): Boolean {
        val candidate = candidateUrl?.trim().orEmpty().toHttpUrlOrNull() ?: return false
        return candidate.isHttpOrHttps()
    }

    /** Named alias for the subresource policy (see [canLoadHttp]). */
    fun canLoadSubresource(candidateUrl: String?): Boolean = canLoadHttp(candidateUrl)

    private fun HttpUrl.isHttpOrHttps(): Boolean = scheme == "http" || scheme == "https"
}
