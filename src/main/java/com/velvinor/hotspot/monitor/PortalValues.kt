package com.velvinor.hotspot.monitor

import java.util.Locale

/**
 * Parses byte and duration values from captive-portal page cells. Arabic-Indic and extended
 * Arabic-Indic digits are normalized, and Arabic unit names are accepted beside English ones.
 */
object PortalValues {

    /**
     * Unit names accepted by [parseBytesCell], kept in lockstep with it. A cell without one of
     * these units is not read as a byte count.
     */
    const val DATA_UNITS = "bytes?|b|kb|kib|k|mb|mib|m|gb|gib|g|tb|tib|t|" +
        "بايت|كيلوبايت|كيلو|ميجابايت|ميجا|ميغابايت|ميغا|جيجابايت|جيجا|غيغابايت|غيغا|تيرابايت|تيرا"

    /**
     * The lookahead rejects "5 mbps", since neither "mb" nor "m" may be followed by a Latin
     * letter. Arabic units are not guarded this way, so longer names must stay listed before their
     * prefixes.
     */
    private val BYTES_CELL = Regex(
        "^([0-9]+(?:[.,][0-9]+)?)\\s*($DATA_UNITS)(?![a-zA-Z0-9])",
        RegexOption.IGNORE_CASE
    )
    /**
     * The lookahead makes decimals such as "12345.6" fail outright instead of matching a truncated
     * prefix.
     */
    val RAW_BYTE_COUNT = Regex("^([0-9]{4,20})(?![0-9.,])")
    private val CLOCK = Regex("\\b(\\d{1,3}):(\\d{1,2})(?::(\\d{1,2}))?\\b")
    val DAY_PART = Regex(
        "(\\d+)\\s*(?:days?|d|يوم|ايام|أيام)(?![a-zA-Z])",
        RegexOption.IGNORE_CASE
    )
    val DURATION_PART = Regex(
        "(\\d+)\\s*(days|day|hours|hour|hrs|hr|minutes|minute|mins|min|seconds|second|secs|sec|" +
            "يوم|ايام|أيام|ساعات|ساعة|ساعه|دقائق|دقيقة|دقيقه|ثواني|ثانية|ثانيه|d|h|m|s)" +
            "(?![a-zA-Z])",
        RegexOption.IGNORE_CASE
    )

    private val SCRIPT_BLOCK = Regex("(?is)<script[^>]*>(.*?)</script>")
    private val STYLE_BLOCK = Regex("(?is)<style[^>]*>.*?</style>")
    /**
     * Literals longer than 80 characters or spanning a newline are skipped.
     */
    private val STRING_LITERAL = Regex("\"([^\"\n]{0,80})\"|'([^'\n]{0,80})'")
    private const val MAX_LITERALS_PER_SCRIPT = 16

    /**
     * Parse a byte-count cell made of a number followed by a unit, using binary multipliers.
     * Comma decimals are accepted and Arabic-Indic digits are normalized. Bare numbers and values
     * above [MAX_BYTES] remain unknown (`null`).
     */
    fun parseBytesCell(raw: String): Long? {
        val cell = toLatinDigits(raw).trim()
        val match = BYTES_CELL.find(cell) ?: return null
        // Example: "1,5 GB" becomes 1.5 × 1073741824 = 1610612736.
        val amount = match.groupValues[1].replace(',', '.').toDoubleOrNull() ?: return null
        val multiplier = multiplierFor(match.groupValues[2]) ?: return null
        val value = amount * multiplier
        // The cap is 1024⁵ bytes. Any fractional byte is truncated by the conversion below.
        if (value < 0 || value > MAX_BYTES) return null
        return value.toLong()
    }

    /** Parse a duration cell that starts with a digit into total seconds. */
    fun parseDurationCell(raw: String): Long? {
        val cell = toLatinDigits(raw).trim()
        if (cell.isEmpty() || !cell[0].isDigit()) return null
        return parseDuration(cell)
    }

    /**
     * Parse a day count, a clock value or labelled units into total seconds, or `null` when
     * nothing usable is found.
     */
    fun parseDuration(value: String): Long? {
        // Locale.US keeps lowercasing independent of the device locale.
        val text = toLatinDigits(value).lowercase(Locale.US)
        var seconds = 0L
        var matched = false
        var daysMatched = false

        // Only the first day count is used. Later day matches are skipped in the unit loop below.
        DAY_PART.find(text)?.groupValues?.get(1)?.toLongOrNull()?.let { days ->
            seconds = days * 86_400L
            daysMatched = true
            matched = true
        }

        CLOCK.find(text)?.let { match ->
            val hours = match.groupValues[1].toLong()
            val minutes = match.groupValues[2].toLong()
            val parsedSeconds = match.groupValues[3].toLongOrNull() ?: 0L
            // Without a seconds field the clock is read as minutes:seconds.
            seconds += if (match.groupValues[3].isBlank()) {
                // Example: "1:30" gives 90 seconds, while "1:30:00" gives 5400.
                hours * 60L + minutes
            } else {
                hours * 3_600L + minutes * 60L + parsedSeconds
            }
            // A clock match returns at once, so labelled units elsewhere in the text are ignored.
            // Example: "2 days 01:00:00" gives 172800 + 3600 = 176400.
            return seconds
        }

        // Example: "2h 30m" gives 7200 + 1800 = 9000. A lone "m" always means minutes here, never
        // megabytes.
        for (match in DURATION_PART.findAll(text)) {
            val amount = match.groupValues[1].toLongOrNull() ?: continue
            val unit = match.groupValues[2].lowercase(Locale.US)
            val unitSeconds = when (unit) {
                "d", "day", "days", "يوم", "ايام", "أيام" -> 86_400L
            "hr", "hrs", "hour", "hours", "ساعة", "ساعه", "ساعات" -> 3_600L
            "h" -> 3_600L
                "min", "mins", "minute", "minutes", "m", "دقيقة", "دقيقه", "دقائق" -> 60L
                "sec", "secs", "second", "seconds", "s", "ثانية", "ثانيه", "ثواني" -> 1L
                else -> continue
            }
            // Days were already counted from DAY_PART.
            if (unitSeconds == 86_400L && daysMatched) continue
            seconds += amount * unitSeconds
            matched = true
        }
        return if (matched) seconds else null
    }

    fun multiplierFor(rawUnit: String): Double? = when (rawUnit.lowercase(Locale.US)) {
        "b", "byte", "bytes", "بايت" -> 1.0
        "k", "kb", "kib", "كيلو", "كيلوبايت" -> 1024.0
        "m", "mb", "mib", "ميجا", "ميجابايت", "ميغا", "ميغابايت" -> 1024.0 * 1024.0
        "g", "gb", "gib", "جيجا", "جيجابايت", "غيغا", "غيغابايت" ->
            1024.0 * 1024.0 * 1024.0
        "t", "tb", "tib", "تيرا", "تيرابايت" -> 1024.0 * 1024.0 * 1024.0 * 1024.0
        else -> null
    }

    /**
     * Output length matches input length, because each digit maps to exactly one ASCII digit.
     */
    fun toLatinDigits(value: String): String = buildString(value.length) {
        for (ch in value) {
            append(
                when (ch.code) {
                    in 0x0660..0x0669 -> ch.code - 0x0660 + '0'.code
                    in 0x06F0..0x06F9 -> ch.code - 0x06F0 + '0'.code
                    else -> ch.code
                }.toChar()
            )
        }
    }

    /**
     * Replace each script block with up to [MAX_LITERALS_PER_SCRIPT] of its non-blank string
     * literals, joined by spaces, so their text stays visible without executing anything.
     */
    fun unwrapScripts(html: String): String = html.replace(SCRIPT_BLOCK) { match ->
        val literals = STRING_LITERAL.findAll(match.groupValues[1])
            .map { it.groupValues[1].ifEmpty { it.groupValues[2] } }
            .filter { it.isNotBlank() }
            .take(MAX_LITERALS_PER_SCRIPT)
            .joinToString(" ")
        // Padding with spaces keeps text on either side of the script from fusing into one word.
        if (literals.isBlank()) " " else " $literals "
    }

    /** Replace style blocks with a space, keeping the surrounding text. */
    fun stripStyles(html: String): String = html.replace(STYLE_BLOCK, " ")

    private const val MAX_BYTES = 1024.0 * 1024.0 * 1024.0 * 1024.0 * 1024.0
}
