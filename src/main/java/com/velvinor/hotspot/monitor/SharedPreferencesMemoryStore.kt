/*
 * Stores portal field memory as string entries in a private shared-preferences file named
 * "portal_field_memory", and implements `PortalMemoryStore` with read, write, remove and key
 * listing.
 */
package com.velvinor.hotspot.monitor

import android.content.Context
import android.content.SharedPreferences

/**
 * Keeps the portal field memory in app-private shared preferences.
 */
class SharedPreferencesMemoryStore(context: Context) : PortalMemoryStore {
    private val preferences: SharedPreferences = context.applicationContext
        .getSharedPreferences("portal_field_memory", Context.MODE_PRIVATE)

    override fun read(key: String): String? = preferences.getString(key, null)

    override fun write(key: String, value: String) {
        // `apply` writes to disk asynchronously, but a following `read` on the same instance
        // already sees the new value.
        preferences.edit().putString(key, value).apply()
    }

    override fun remove(key: String) {
        preferences.edit().remove(key).apply()
    }

    /**
     * Lists every key in this preferences file, including any non-string entries.
     */
    override fun keys(): Set<String> = preferences.all.keys
}
