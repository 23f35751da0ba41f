package com.velvinor.hotspot.data.network

/**
 * Shared holder for the short-lived payment token.
 *
 * A token counts as fresh for 110 seconds after it was set; an unset or
 * stale token yields null.
 */
object PaymentToken {
    @Volatile
    private var value: String? = null
    @Volatile
    private var at: Long = 0L

    /** Store a token and remember when it was set. */
    fun set(token: String?) {
        value = token
        at = System.currentTimeMillis()
    }

    /** A fresh token, or null if unset/stale. */
    fun fresh(): String? {
        val t = value
        // The window is strict: set at t, a token read at t+109,999 ms is returned, at t+110,000
        // ms null.
        return if (t != null && System.currentTimeMillis() - at < 110_000L) t else null
    }

    fun clear() {
        value = null
    }
}
