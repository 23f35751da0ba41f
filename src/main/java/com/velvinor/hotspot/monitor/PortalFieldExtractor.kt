package com.velvinor.hotspot.monitor

import java.util.LinkedHashMap
import java.util.Locale
import kotlin.text.Regex

/**
 * Best-effort mining of usage-like values from an arbitrary portal page. It
 * carries no portal-specific knowledge: it simply finds label/value pairs that
 * look like a byte count or a duration, in any of the shapes portals tend to
 * use (table rows, definition lists, colon-separated text, or a script object
 * literal). Noise is bounded by requiring a duration/byte *shape* on the value
 * side.
 */
class PortalFieldExtractor {

    @Suppress("CyclomaticComplexMethod")
    fun extract(html: String): List<PortalRawField> {
        val fields = LinkedHashMap<String, PortalRawField>()
        var anon = 0
        fun offer(rawLabel: String, rawValue: String) {
            val value = text(rawValue)
            // Values longer than 48 characters are dropped before any parsing.
            if (value.isBlank() || value.length > MAX_VALUE_LENGTH) return
            val bytes = PortalValues.parseBytesCell(value) ?: rawByteCount(value)
            // Durations are tried only when the value is not a byte count, so a value that reads
            // as both is classed as BYTES.
            val duration = if (bytes == null) PortalValues.parseDurationCell(value) else null
            val kind = when {
                bytes != null -> PortalValueKind.BYTES
                duration != null -> PortalValueKind.DURATION
                else -> return // only usage-shaped values are worth surfacing
            }
            val label = text(rawLabel).take(MAX_LABEL_LENGTH)
            val normalized = normalizeKey(label)
            // Labels that normalize to nothing get sequential keys ("#0", "#1", ...), so unlabeled
            // values still surface without overwriting each other.
            val key = normalized.ifBlank { "#${anon++}" }
            // The first value seen for a key wins. Sources are scanned as tables, then definition
            // lists, then scripts, then plain lines, so earlier sources take precedence.
            if (key in fields) return
            val numeric = bytes ?: duration ?: return
            fields[key] = PortalRawField(key, label, kind, numeric)
        }

        // Table rows: label is typically the first cell, value the next.
        TABLE_ROW.findAll(html).forEach { row ->
            val cells = TABLE_CELL.findAll(row.groupValues[1]).map { it.groupValues[1] }.toList()
            // Every adjacent cell pair is offered, so rows laid out as label, value, label, value
            // yield all their pairs. A row with fewer than two cells gives an empty range.
            for (i in 0 until cells.size - 1) offer(cells[i], cells[i + 1])
        }

        // Definition lists: <dt>label</dt><dd>value</dd>.
        DEFINITION_PAIR.findAll(html).forEach { offer(it.groupValues[1], it.groupValues[2]) }

        // Script object literal assignments: key: "value" / var key = "value".
        SCRIPT_BLOCK.findAll(html).forEach { block ->
            SCRIPT_ASSIGNMENT.findAll(block.groupValues[1]).take(MAX_SCRIPT_ASSIGNMENTS).forEach {
                offer(it.groupValues[1], it.groupValues[2])
            }
        }

        // Per-line "Label: value" lines, for portals that render usage as plain text.
        lines(html).forEach { line ->
            val idx = line.indexOfFirst { it == ':' || it == '：' }
            // The colon must have a non-empty label before it and at least one character after it.
            if (idx > 0 && idx < line.length - 1) {
                val left = line.substring(0, idx)
                // Require a real word before the colon so times/dates ("12:30") aren't read as labels.
                if (left.any { it.isLetter() }) offer(left, line.substring(idx + 1))
            }
        }
        return fields.values.toList()
    }

    /** Readable text of the HTML as discrete lines, scripts unwrapped and styles dropped. */
    private fun lines(html: String): List<String> {
        // Block tags become newlines before other tags become spaces. Without that order, cells
        // and paragraphs would merge into one line and the colon split would misread them.
        val cleaned = BLOCK_TAG.replace(PortalValues.stripStyles(PortalValues.unwrapScripts(html)), "\n")
        return HTML_TAG.replace(cleaned, " ")
            .let { HTML_ENTITY.replace(it, " ") }
            .split('\n')
            .map { WHITESPACE.replace(it, " ").trim() }
            .filter { it.isNotEmpty() && it.length <= MAX_LINE_LENGTH }
    }

    /** Reads a plain byte count using [PortalValues.RAW_BYTE_COUNT]. */
    private fun rawByteCount(value: String): Long? {
        val text = PortalValues.toLatinDigits(value).trim()
        return PortalValues.RAW_BYTE_COUNT.find(text)?.groupValues?.get(1)?.toLongOrNull()
    }

    private fun text(raw: String): String =
        WHITESPACE.replace(HTML_ENTITY.replace(HTML_TAG.replace(PortalValues.unwrapScripts(raw), " "), " "), " ").trim()

    /** Stable key: lowercase Latin/Arabic alphanumerics, digits normalized. */
    private fun normalizeKey(label: String): String =
        PortalValues.toLatinDigits(label).lowercase(Locale.US).replace(NON_KEY_CHARS, "").take(MAX_LABEL_LENGTH)

    private companion object {
        const val MAX_LABEL_LENGTH = 48
        const val MAX_VALUE_LENGTH = 48
        const val MAX_LINE_LENGTH = 200
        const val MAX_SCRIPT_ASSIGNMENTS = 40

        val SCRIPT_AND_STYLE = Regex("(?is)<(script|style)[^>]*>.*?</\\1>")
        val SCRIPT_BLOCK = Regex("(?is)<script[^>]*>(.*?)</script>")
        val SCRIPT_ASSIGNMENT =
            Regex("(?:var|let|const)?\\s*([A-Za-z_$][A-Za-z0-9_$]{0,30})\\s*[:=]\\s*[\"']([^\"'\\n]{1,48})[\"']")
        val TABLE_ROW = Regex("(?is)<tr[^>]*>(.*?)</tr>")
        val TABLE_CELL = Regex("(?is)<t[dh][^>]*>(.*?)</t[dh]>")
        val DEFINITION_PAIR = Regex("(?is)<dt[^>]*>(.*?)</dt>\\s*<dd[^>]*>(.*?)</dd>")
        val BLOCK_TAG = Regex("(?i)</?(tr|td|th|div|p|br|li|dt|dd|h[1-6]|table)[^>]*>")
        val HTML_TAG = Regex("(?s)<[^>]+>")
        val HTML_ENTITY = Regex("&(?:nbsp|amp|lt|gt|quot|#\\d+|#x[0-9a-fA-F]+);")
        val WHITESPACE = Regex("\\s+")
        // Keep Latin letters, digits and Arabic letters; drop separators/punctuation.
        val NON_KEY_CHARS = Regex("[^a-z0-9\\u0621-\\u064a]")
    }
}
