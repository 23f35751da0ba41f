/*
 * Keeps one portal origin per Wi-Fi key in private shared preferences: put trims a URL to scheme,
 * host and any non-80 port, and get reads the saved string back.
 */
package com.velvinor.hotspot.ui

import android.content.Context
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Remembers a captive-portal origin (scheme, host and non-80 port) per Wi-Fi key.
 */
object PortalOriginMemory {
    private const val PREFS = "velvinor_portal_origin"

    fun get(context: Context, wifiKey: String?): String? {
        if (wifiKey == null) return null
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(wifiKey, null)
    }

    fun put(context: Context, wifiKey: String?, url: String?) {
        if (wifiKey == null || url == null) return
        // An unparseable URL saves nothing and leaves any earlier origin in place.
        val httpUrl = url.toHttpUrlOrNull() ?: return
        val port = if (httpUrl.port != 80) ":" + httpUrl.port else ""
        val origin = "${httpUrl.scheme}://${httpUrl.host}$port"
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(wifiKey, origin).apply()
    }
}
