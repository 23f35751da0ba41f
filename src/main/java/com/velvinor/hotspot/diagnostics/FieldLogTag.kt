/*
 * Holds compile-time string constants that can fill the tag field of a FieldLogEntry to group
 * events by category.
 */
package com.velvinor.hotspot.diagnostics

/** Categorical log tags. */
object FieldLogTag {
    const val APP = "APP"
    const val CRASH = "CRASH"
    const val PORTAL = "PORTAL"
    const val NET = "NET"
    const val API = "API"
    const val MARK = "MARK"
    const val MONITOR = ""
}
