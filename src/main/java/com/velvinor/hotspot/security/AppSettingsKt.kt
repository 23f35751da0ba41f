@file:JvmName("AppSettingsKt")

package com.velvinor.hotspot.security

import android.content.Context
import android.content.ContextWrapper
import androidx.fragment.app.FragmentActivity

/**
 * Unwraps nested ContextWrappers until a FragmentActivity appears. Returns null when none is
 * found, as for the application context.
 */
fun Context.findFragmentActivity(): FragmentActivity? {
    var c = this
    while (c is ContextWrapper) {
        if (c is FragmentActivity) return c
        c = c.baseContext
    }
    return null
}
