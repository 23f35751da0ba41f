/*
 * Turns a holder count into an Arabic line; null when under two.
 */
package com.velvinor.hotspot.monitor

fun cardHoldersLine(count: Int): String? = when {
    count < 2 -> null
    count == 2 -> "يستخدم هذا الكرت حسابان"
    count <= 10 -> "يستخدم هذا الكرت $count حسابات"
    else -> "يستخدم هذا الكرت $count حساباً"
}
