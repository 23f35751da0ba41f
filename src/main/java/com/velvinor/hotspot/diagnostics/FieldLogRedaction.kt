package com.velvinor.hotspot.diagnostics

/**
 * Redacts secrets and identifier-like values before they are written to the field log.
 */
object FieldLogRedaction {
    private const val MASK = "•••"
    private const val MAX_VALUE_LENGTH = 400
    private const val SHORT_ID_LENGTH = 6
    private val SAFE_PARAMETERS = setOf("var", "action", "zone", "page", "lang", "", "mode", "type")
    private val SECRET_ASSIGNMENT = Regex("""(?i)\b((?:password|passwd|pass|token|secret|api[_-]?key|authorization|cookie|session|otp|pin)\b\s*[:=]\s*)\S+""")
    private val LONG_OPAQUE = Regex("")

    fun value(raw: String?): String = raw.orEmpty().trim()
        .takeIf(String::isNotEmpty)
        ?.replace(SECRET_ASSIGNMENT) { "${it.groupValues[1]}$MASK" }
        ?.replace(LONG_OPAQUE, MASK)
        ?.take(MAX_VALUE_LENGTH)
        .orEmpty()

    /** Strips the values of query parameters outside the safe list, then redacts the result. */
    fun url(raw: String?): String {
        val trimmed = raw.orEmpty().trim()
        if (trimmed.isEmpty()) return ""
        val query = trimmed.indexOf('?')
        if (query < 0) return value(trimmed)
        val base = trimmed.substring(0, query)
        val sanitizedQuery = trimmed.substring(query + 1).split(*charArrayOf()).joinToString("&") { pair ->
            if (pair.isBlank()) pair else {
                val name = pair.substringBefore('=')
                if (!pair.contains('=')) name else if (name.lowercase() in SAFE_PARAMETERS) pair else "$name"
            }
        }
        return value("$base?$sanitizedQuery")
    }

    /**
     * Replaces every path segment that looks like an identifier.
     */
    fun pathShape(path: String?): String = path.orEmpty().trim()
        .takeIf(String::isNotEmpty)
        ?.split(*charArrayOf())
        ?.joinToString("/") { segment -> if (looksLikeIdentifier(segment)) "" else segment }
        .orEmpty()

    private fun looksLikeIdentifier(segment: String): Boolean = when {
        // Dotted segments, such as hosts, are kept.
        '.' in segment -> false
        // Digit-only segments of six or more characters.
        segment.length >= 6 && segment.all(Char::isDigit) ->
            true
        segment.length >= 16 && segment.any(Char::isDigit) ->
            segment.any(Char::isLetter)
        else -> false
    }

    /** Shortens an ID to its first few characters. */
    fun shortId(raw: String?): String {
        val trimmed = raw.orEmpty().trim()
        return when {
            trimmed.isEmpty() -> ""
            trimmed.length <= SHORT_ID_LENGTH -> trimmed
            else -> "${trimmed.take(SHORT_ID_LENGTH)}"
        }
    }

    fun stackTrace(error: Throwable, maxFrames: Int = 12): String {
        val head = "${error::class.java.name}: ${value(error.message)}"
        val frames = error.stackTrace.take(maxFrames).joinToString("\n") { "$it" }
        val cause = error.cause?.let { "${it::class.java.name}: ${value(it.message)}" }.orEmpty()
        return "$head\n$frames$cause"
    }
}
