/*
 * Keeps one portal address per Wi-Fi network in app-private SharedPreferences, under the trimmed
 * network key prefixed with "portal:". A null or blank network key, or a blank address, is ignored
 * on write and gives null on read. forgetLegacy removes an older single-address key and wipes the
 * store once, when its stored schema is older than the current one.
 */
package com.velvinor.hotspot.monitor

import android.content.Context

/**
 * يحفظ آخر عنوان بوابة لكل شبكة Wi-Fi.
 */
object PortalAddressStore {
    private const val PREFS = "velvinor_portal_address"
    private const val SCHEMA_KEY = "schema"
    private const val SCHEMA = 2
    private const val LEGACY_KEY = "last_working"

    fun remember(context: Context, networkKey: String?, address: String) {
        val key = keyFor(networkKey) ?: return
        if (address.isBlank()) return
        prefs(context).edit().putString(key, address.trim()).apply()
    }

    fun remembered(context: Context, networkKey: String?): String? {
        val key = keyFor(networkKey) ?: return null
        return prefs(context).getString(key, null)?.takeIf { it.isNotBlank() }
    }

    fun forgetLegacy(context: Context) {
        val prefs = prefs(context)
        val editor = prefs.edit().remove(LEGACY_KEY)
        // A store with no schema entry counts as version 1. For example, 1 < 2 clears every entry
        // and writes 2, so later calls only remove the legacy key. Android applies clear() before
        // the puts in the same edit, so the new schema value survives.
        if (prefs.getInt(SCHEMA_KEY, 1) < SCHEMA) {
            editor.clear().putInt(SCHEMA_KEY, SCHEMA)
        }
        editor.apply()
    }

    private fun keyFor(networkKey: String?): String? = networkKey?.trim()?.takeIf { it.isNotBlank() }?.let { "portal:$it" }

    private fun prefs(context: Context) = context.applicationContext
        .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
