package com.velvinor.hotspot.monitor

import android.content.Context

/**
 * Remembers, per card username and across launches, how many accounts the service last
 * reported holding the card ([cardHoldersLine] turns a count into text).
 */
object CardHoldersStore {

    private const val PREFS = "velvinor_card_holders"

    fun set(context: Context, username: String, holders: Int) {
        if (username.isBlank()) return
        prefs(context).edit().putInt(key(username), holders).apply()
    }

    /** Trimmed, so " abc" and "abc" share one entry. */
    private fun key(username: String): String = "holders:${username.trim()}"

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
