package com.velvinor.hotspot.ui.components

import android.content.Context

/** Remembers in shared preferences whether the deposit help has been seen. */

object DepositHelpMemory {
    private const val PREFS = "velvinor_deposit_help"
    fun seen(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("seen", false)

    /**
     * apply() writes to disk asynchronously, but seen() reflects the change at once in this
     * process.
     */
    fun markSeen(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean("seen", true).apply()
    }
}
