package com.velvinor.hotspot.monitor

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.Locale

/**
 * Reads the handful of keys we recognise in a JSON portal reply.
 *
 * A key matches only if its name is in one of the curated lists below. Returns `null`
 * when the body is not a JSON object or carries neither a measurement nor a login flag.
 */
class PortalJsonReader {

    fun read(body: String): PortalReading? {
        val root = parse(body) ?: return null

        // The value is lowercased so that "FALSE" or "No" also match. Any other value, such as
        // "yes", falls through to a status reading.
        val flag = string(root, LOGGED_IN_KEYS)?.lowercase(Locale.US)
        // Only an explicit negative means "logged out" — an absent key is not evidence.
        if (flag != null && flag in setOf("no", "false", "0")) {
            return PortalReading(kind = PortalPageKind.LOGIN, source = PortalReadingSource.JSON)
        }

        val bytesLeft = bytes(root, REMAINING_KEYS)
        // bytes_in plus bytes_out is used only when no used-bytes key is present.
        val bytesUsed = bytes(root, USED_KEYS) ?: sumBytes(root, TRAFFIC_KEYS)
        val seconds = duration(root, TIME_LEFT_KEYS)

        val snapshot = PortalStatusSnapshot(
            dataRemainingBytes = bytesLeft?.let { PortalFieldValue(it, PortalFieldConfidence.HIGH) },
            dataUsedBytes = bytesUsed?.let { PortalFieldValue(it, PortalFieldConfidence.HIGH) },
            timeRemainingSeconds = seconds?.let { PortalFieldValue(it, PortalFieldConfidence.HIGH) },
        )

        // Nothing recognised: neither a measurement nor a login flag.
        if (!snapshot.hasMeasurements && flag == null) return null

        return PortalReading(
            kind = PortalPageKind.STATUS,
            snapshot = snapshot,
            source = PortalReadingSource.JSON,
            username = string(root, USERNAME_KEYS)?.takeIf { it.isNotBlank() },
        )
    }

    private fun parse(body: String): JsonObject? {
        val trimmed = body.trim()
        // Arrays and bare values are rejected before parsing, so only an object reaches
        // asJsonObject.
        if (!trimmed.startsWith("{")) return null
        return runCatching { JsonParser.parseString(trimmed).asJsonObject }.getOrNull()
    }

    /**
     * First non-blank value among the keys, in list order. Exact, case-insensitive key
     * names — never a prefix, suffix or word boundary.
     */
    private fun raw(root: JsonObject, keys: List<String>): String? =
        keys.firstNotNullOfOrNull { wanted ->
            root.entrySet().firstOrNull { it.key.equals(wanted, ignoreCase = true) }
                ?.value
                ?.takeIf { !it.isJsonNull }
                ?.let { runCatching { it.asString }.getOrNull()?.trim() }
                ?.takeIf { it.isNotBlank() }
        }

    private fun string(root: JsonObject, keys: List<String>): String? = raw(root, keys)

    private fun bytes(root: JsonObject, keys: List<String>): Long? {
        val value = raw(root, keys) ?: return null
        val clean = PortalValues.toLatinDigits(value)
        // A plain integer is taken as bytes; any other text goes to parseBytesCell. Null means
        // unparseable.
        return clean.toLongOrNull() ?: PortalValues.parseBytesCell(clean)
    }

    /** Consumed traffic is the sum of whichever components are present. */
    private fun sumBytes(root: JsonObject, keys: List<String>): Long? {
        // Each key is read on its own, so a missing component counts as absent rather than zero.
        val parts = keys.map { bytes(root, listOf(it)) }
        if (parts.all { it == null }) return null
        // For example, bytes_in=300 and bytes_out=200 gives 500. With only bytes_in=300, the
        // result is 300.
        return parts.filterNotNull().sum()
    }

    private fun duration(root: JsonObject, keys: List<String>): Long? {
        val value = raw(root, keys) ?: return null
        // A plain integer is taken as seconds; any other text goes to parseDuration.
        return value.toLongOrNull() ?: PortalValues.parseDuration(value)
    }

    private companion object {
        val LOGGED_IN_KEYS = listOf("logged_in", "logged-in", "loggedin", "is_logged_in")

        // Exact names only, matched case-insensitively.
        val REMAINING_KEYS = listOf(
            "remain_bytes_total", "remain-bytes-total", "remaining_bytes", "bytes_left",
            "limit_bytes_total_left", "quota_left", "remain_bytes",
        )
        val USED_KEYS = listOf("bytes_used", "used_bytes", "total_used")
        val TRAFFIC_KEYS = listOf("bytes_in", "bytes_out")
        val TIME_LEFT_KEYS = listOf(
            "session_time_left", "session-time-left", "time_left", "remaining_time",
            "limit_uptime_left", "validity_left",
        )
        val USERNAME_KEYS = listOf("username", "user", "user_name")
    }
}
