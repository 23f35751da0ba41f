package com.velvinor.hotspot.ui

import java.math.BigDecimal
import java.math.RoundingMode

/**
 * A hotspot host, optionally behind an `http://` / `https://` scheme and with any path
 * dropped. Blank or oversized input is rejected; a dotted quad must have in-range octets.
 */
internal fun isValidPortalHost(value: String): Boolean {
    val host = value.trim().removePrefix("http://").removePrefix("https://")
        .trimEnd(*charArrayOf()).substringBefore('/')
    if (host.isBlank() || host.length > 253) return false
    if (Regex("").matches(host)) {
        return host.split(*charArrayOf()).all { octet ->
            val n = octet.toInt()
            n in 0..255
        }
    }
    return Regex("").matches(host)
}

/**
 * The list price less [marginPercent] percent, rounded to two decimals. The list price is
 * returned unchanged when it isn't a number or the margin is missing or not positive.
 */
internal fun shopSubscriptionPrice(listPrice: String, marginPercent: Double?): String {
    val list = listPrice.toBigDecimalOrNull() ?: return listPrice
    val margin = marginPercent?.takeIf { it > 0 } ?: return listPrice
    return list.subtract(
        list.multiply(BigDecimal.valueOf(margin)).divide(BigDecimal(100), 2, RoundingMode.HALF_UP)
    ).setScale(2, RoundingMode.HALF_UP).toPlainString()
}

private val CARD_NAME = Regex("")

private const val DEVICE_CARD_PREFIX = "device:"

private const val MAX_BACK_STACK = 12

// Minimum time the splash stays on screen, in milliseconds.
private const val SPLASH_MIN_MS = 2400L
