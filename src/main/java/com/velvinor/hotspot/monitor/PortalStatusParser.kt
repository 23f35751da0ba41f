/*
 * Extracts remaining data, used data and remaining time from a hotspot portal's HTML and
 * classifies the page as status, login or unknown. read parses first and passes that snapshot to
 * classification, so any value found makes the page count as status. Values are searched in a copy
 * with tags removed and whitespace collapsed. Confidence is judged against the raw HTML by looking
 * for table markup near the label. Each field tries its labels in list order, and the first label
 * whose value parses wins.
 */
package com.velvinor.hotspot.monitor

class PortalStatusParser {

    fun read(html: String): PortalReading {
        val snapshot = parse(html)
        return PortalReading(
            kind = classify(html, snapshot),
            snapshot = snapshot,
        )
    }

    fun parse(html: String): PortalStatusSnapshot {
        val text = plainText(html)
        return PortalStatusSnapshot(
            dataRemainingBytes = findData(text, html, REMAINING_DATA_LABELS),
            dataUsedBytes = findData(text, html, USED_DATA_LABELS),
            timeRemainingSeconds = findTime(text, html),
        )
    }

    /**
     * Found measurements outrank markers, and logged-in markers are checked before login markers,
     * so a page with both a logout link and a password field is STATUS.
     */
    private fun classify(
        html: String,
        snapshot: PortalStatusSnapshot,
    ): PortalPageKind = when {
        snapshot.hasMeasurements -> PortalPageKind.STATUS
        LOGGED_IN_MARKERS.containsMatchIn(html) -> PortalPageKind.STATUS
        LOGIN_MARKERS.containsMatchIn(html) -> PortalPageKind.LOGIN
        else -> PortalPageKind.UNKNOWN
    }

    private fun plainText(html: String): String {
        val withoutNonTextBlocks = PortalValues.stripStyles(PortalValues.unwrapScripts(html))

        // Tags and the listed entities become spaces and runs of whitespace collapse, so label
        // patterns like data\s*remaining match across former tag boundaries.
        return withoutNonTextBlocks
            .replace(HTML_TAG, " ")
            .replace(HTML_ENTITY, " ")
            .replace(WHITESPACE, " ")
            .trim()
    }

    /**
     * A number with a unit is preferred; a bare digit run is only a fallback when no label yields
     * a unit match.
     */
    private fun findData(
        text: String,
        html: String,
        labels: List<String>,
    ): PortalFieldValue<Long>? = findQuantity(text, html, labels) ?: findRawByteCount(text, html, labels)

    private fun findRawByteCount(
        text: String,
        html: String,
        labels: List<String>,
    ): PortalFieldValue<Long>? {
        for (label in labels) {
            // Labels are regex fragments inserted unescaped. The lookahead rejects partial
            // numbers: in "Bytes left: 12345.6", backtracking to 1234 leaves a digit next, so
            // nothing matches.
            val match = Regex(
                "(?:$label)\\s*[:：-]?\\s*([0-9٠-٩۰-۹]{4,20})(?![0-9٠-٩۰-۹.,])",
                RegexOption.IGNORE_CASE,
            ).find(text) ?: continue

            val value = PortalValues.toLatinDigits(match.groupValues[1]).toLongOrNull() ?: continue
            return PortalFieldValue(value, html.confidenceFor(label))
        }
        return null
    }

    private fun findQuantity(
        text: String,
        html: String,
        labels: List<String>,
    ): PortalFieldValue<Long>? {
        for (label in labels) {
            val regex = Regex(
                """(?:$label)\s*[:：-]?\s*([0-9٠-٩۰-۹]+(?:[.,][0-9٠-٩۰-۹]+)?)\s*""" +
                    """(bytes?|b|kb|kib|k|mb|mib|m|gb|gib|g|tb|tib|t|""" +
                    """بايت|كيلوبايت|كيلو|ميجابايت|ميجا|ميغابايت|ميغا|""" +
                    """جيجابايت|جيجا|غيغابايت|غيغا|تيرابايت|تيرا)(?![a-zA-Z0-9])""",
                RegexOption.IGNORE_CASE,
            )
            val match = regex.find(text) ?: continue
            // A decimal comma is normalised, so "1,5" parses as 1.5.
            val number = PortalValues.toLatinDigits(match.groupValues[1])
                .replace(',', '.')
                .toDoubleOrNull()
                ?: continue
            val multiplier = PortalValues.multiplierFor(match.groupValues[2]) ?: continue
            // Bytes are number times the unit's multiplier, truncated toward zero by toLong.
            val bytes = (number * multiplier).toLong().takeIf { it >= 0L } ?: continue
            return PortalFieldValue(bytes, html.confidenceFor(label))
        }
        return null
    }

    private fun findTime(text: String, html: String): PortalFieldValue<Long>? {
        for (label in TIME_REMAINING_LABELS) {
            val match = Regex(
                "(?:$label)\\s*[:：-]?\\s*([^|؛;]{1,72})",
                RegexOption.IGNORE_CASE,
            ).find(text) ?: continue
            val seconds = PortalValues.parseDuration(match.groupValues[1]) ?: continue
            return PortalFieldValue(seconds, html.confidenceFor(label))
        }
        return null
    }

    // A label surrounded by table markup in the page (within 80 characters) is trusted more.
    private fun String.confidenceFor(label: String): PortalFieldConfidence {
        // The label is searched in the raw HTML. If markup splits it so it is not found there, the
        // result falls back to MEDIUM.
        val range = Regex("(?:$label)", RegexOption.IGNORE_CASE).find(this)?.range ?: return PortalFieldConfidence.MEDIUM
        // The window runs from 80 characters before the match to 80 after its last character,
        // clamped to the string bounds.
        val context = substring((range.first - 80).coerceAtLeast(0), (range.last + 81).coerceAtMost(length))
        return if (TABLE_MARKUP.containsMatchIn(context)) {
            PortalFieldConfidence.HIGH
        } else {
            PortalFieldConfidence.MEDIUM
        }
    }

    private companion object {
        val SCRIPT_AND_STYLE = Regex("(?is)<(script|style)[^>]*>.*?</\\1>")
        val HTML_TAG = Regex("(?s)<[^>]+>")
        val HTML_ENTITY = Regex("&(?:nbsp|amp|lt|gt|quot|#\\d+|#x[0-9a-fA-F]+);")
        val WHITESPACE = Regex("\\s+")
        val TABLE_MARKUP = Regex("(?i)<(table|tr|td|th)\\b")

        val REMAINING_DATA_LABELS = listOf(
            "bytes\\s*left",
            "data\\s*remaining",
            "remaining\\s*data",
            "traffic\\s*left",
            "remaining\\s*quota",
            "quota\\s*(?:left|remaining)",
            "volume\\s*left",
            "التحميل\\s*المتبقي",
            "البيانات\\s*المتبقية",
            "الكمية\\s*المتبقية",
            "الرصيد\\s*المتبقي",
            "الباقة\\s*المتبقية",
            "المتبقي\\s*من\\s*(?:البيانات|التحميل|الانترنت)",
        )
        val USED_DATA_LABELS = listOf(
            "data\\s*used",
            "used\\s*data",
            "traffic\\s*used",
            "bytes\\s*used",
            "total\\s*used",
            "الاستهلاك",
            "المستهلك",
            "المستخدم\\s*من\\s*(?:البيانات|التحميل)",
        )
        val TIME_REMAINING_LABELS = listOf(
            "time\\s*left",
            "time\\s*remaining",
            "remaining\\s*time",
            "session\\s*time\\s*left",
            "uptime\\s*left",
            "time\\s*limit\\s*left",
            "validity\\s*left",
            "الوقت\\s*المتبقي",
            "الوقت\\s*المتبقى",
            "المدة\\s*المتبقية",
            "المتبقي\\s*من\\s*الوقت",
        )
        /**
         * Any one of these terms anywhere in the raw HTML, attributes included, classifies the
         * page as STATUS.
         */
        val LOGGED_IN_MARKERS = Regex(
            "(?i)(log[\\s-]?out|log[\\s-]?off|link-logout|" +
                "تسجيل\\s*الخروج|bytes\\s*up/?down|uptime)",
        )
        val LOGIN_MARKERS = Regex(
            "(?i)(type\\s*=\\s*.?password|name\\s*=\\s*.?username|" +
                "link-login|كلمة\\s*المرور|اسم\\s*المستخدم|تسجيل\\s*الدخول)",
        )
    }
}
