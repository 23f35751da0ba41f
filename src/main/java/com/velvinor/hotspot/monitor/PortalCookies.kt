/*
 * Keeps portal cookies as a simple name-to-value map. fromWebView reads the raw cookie header for
 * the origin URL first and the status URL second, so status values win when names clash.
 * parseHeader and toHeader convert between that map and a "a=1; b=2" header. merge applies an
 * OkHttp response's Set-Cookie headers to the map.
 */
package com.velvinor.hotspot.monitor

import okhttp3.Cookie
import okhttp3.HttpUrl
import okhttp3.Response

object PortalCookies {
    fun fromWebView(
        rawCookieFor: (String) -> String?,
        statusUrl: String,
        originUrl: String,
    ): Map<String, String> = buildMap {
        listOf(originUrl, statusUrl).forEach { url ->
            putAll(parseHeader(rawCookieFor(url)))
        }
    }

    fun parseHeader(header: String?): Map<String, String> {
        if (header.isNullOrBlank()) return emptyMap()
        return header.split(';').mapNotNull { part ->
            val separator = part.indexOf('=')
            // A part with no '=' gives -1, and a part like "=x" gives 0; both are skipped, as is a
            // name that is only spaces.
            if (separator <= 0) return@mapNotNull null
            val name = part.substring(0, separator).trim()
            val value = part.substring(separator + 1).trim()
            if (name.isEmpty()) null else name to value
        }.toMap()
    }

    fun toHeader(cookies: Map<String, String>): String? =
        cookies.takeIf { it.isNotEmpty() }?.entries?.joinToString("; ") { (name, value) -> "$name=$value" }

    fun merge(
        current: Map<String, String>,
        url: HttpUrl,
        response: Response,
    ): Map<String, String> {
        val setCookies = response.headers("Set-Cookie")
        if (setCookies.isEmpty()) return current
        val next = LinkedHashMap(current)
        val now = System.currentTimeMillis()
        setCookies.forEach { setCookie ->
            val cookie = Cookie.parse(url, setCookie)
            if (cookie == null) {
                // If OkHttp rejects the header, the leading name=value pair before the first ';'
                // is kept as it is.
                next.putAll(parseHeader(setCookie.substringBefore(';')))
                return@forEach
            }
            // An expiry at or before now, or an empty value, deletes the cookie by name.
            if (cookie.expiresAt <= now || cookie.value.isEmpty()) {
                next.remove(cookie.name)
            } else {
                next[cookie.name] = cookie.value
            }
        }
        // The same instance comes back when the cookies are unchanged.
        return if (next == current) current else next
    }
}
