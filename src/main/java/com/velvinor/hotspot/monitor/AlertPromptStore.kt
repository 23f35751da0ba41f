package com.velvinor.hotspot.monitor

import android.content.Context

/**
 * Remembers, per account and across launches, whether the alert set-up prompt
 * has already been shown.
 */
internal object AlertPromptStore {

    private const val PREFS = "velvinor_alert_prompts"

    fun asked(context: Context, accountKey: String): Boolean =
        prefs(context).getBoolean(key(accountKey), false)

    fun markAsked(context: Context, accountKey: String) {
        prefs(context).edit().putBoolean(key(accountKey), true).apply()
    }

    /**
     * Trimming the key means " abc" and "abc" share one flag.
     */
    private fun key(accountKey: String): String = "asked:${accountKey.trim()}"

    /**
     * Going through applicationContext keeps the flag shared by every caller.
     */
    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
