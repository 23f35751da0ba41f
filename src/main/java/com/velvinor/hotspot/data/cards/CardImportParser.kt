package com.velvinor.hotspot.data.cards

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.zip.Inflater
import java.util.zip.ZipInputStream
import kotlin.math.abs
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

/**
 * Turns the text of each supported file format into (username, password) pairs.
 *
 * XLSX and PDF are read by cell and text *position*, not by text order, so that cards laid out
 * side by side on one line are kept apart: the PDF text is clustered into rows by Y and split
 * into cards by the horizontal gaps between items.
 *
 * PDFs without extractable text (pure image scans) are reported as such by [parsePdfDetailed].
 */
object CardImportParser {

    // ── Manual entry ────────────────────────────────────────────────────────────

    /**
     * Per line: the first digit run before the first separator (space, comma, tab or semicolon)
     * is the username, the first digit run after it the password.
     */
    fun parseManualText(text: String, hasPassword: Boolean): List<Pair<String, String?>> =
        text.lines().mapNotNull { line -> parseManualLine(line, hasPassword) }

    private fun parseManualLine(line: String, hasPassword: Boolean): Pair<String, String?>? =
        if (!hasPassword) {
            Regex("\\d+").find(line)?.value?.let { it to null }
        } else {
            // Use whatever separator the user typed; no separator found → malformed line.
            val sep = line.indexOfFirst { it == ' ' || it == ',' || it == '\t' || it == ';' }
            if (sep < 0) null else {
                val u = Regex("\\d+").find(line.substring(0, sep))?.value
                val p = Regex("\\d+").find(line.substring(sep + 1))?.value
                if (u != null && p != null) u to p else null
            }
        }

    // ── TXT ─────────────────────────────────────────────────────────────────────

    /** Straightforward text files: digits per line, no coordinates needed. */
    fun parseTextFile(content: String, hasPassword: Boolean): List<Pair<String, String?>> =
        content.lines().mapNotNull { line ->
            val ds = Regex("\\d+").findAll(line).map { it.value }.toList()
            when {
                ds.isEmpty() -> null
                !hasPassword -> ds.first() to null
                // With two or more numbers on one line, the first two are taken.
                ds.size == 1 -> ds.first() to null
                else -> ds[0] to ds[1]
            }
        }.keepDominantShape()

    // ── XLSX ────────────────────────────────────────────────────────────────────

    /**
     * Reads the shared strings, then every worksheet, and takes the credentials from the columns
     * chosen by [pickCredentialColumns].
     */
    fun parseXlsx(bytes: ByteArray, hasPassword: Boolean): List<Pair<String, String?>> {
        val sharedStrings = mutableListOf<String>()
        val sheetRows = mutableListOf<Map<Int, String>>()   // each row: columnIndex → cell text

        // Shared strings first: worksheets refer to them by index and may come earlier in the archive.
        ZipInputStream(ByteArrayInputStream(bytes)).use { zip ->
            var entry = zip.nextEntry
            while (entry != null) {
                if (entry.name == "xl/sharedStrings.xml") {
                    sharedStrings += readSharedStrings(zip.readBytes())
                }
                entry = zip.nextEntry
            }
        }
        ZipInputStream(ByteArrayInputStream(bytes)).use { zip ->
            var entry = zip.nextEntry
            while (entry != null) {
                if (entry.name.startsWith("xl/worksheets/") && entry.name.endsWith(".xml")) {
                    sheetRows += readSheetRows(zip.readBytes(), sharedStrings)
                }
                entry = zip.nextEntry
            }
        }
        if (sheetRows.isEmpty()) return emptyList()

        val (userCol, passCol) = pickCredentialColumns(sheetRows, hasPassword)
        return sheetRows.mapNotNull { row ->
            val u = digitsIn(row[userCol]) ?: return@mapNotNull null
            if (!hasPassword || passCol == null) u to null
            else digitsIn(row[passCol])?.let { u to it }
        }.keepDominantShape()
    }

    /**
     * Finds the two columns holding the credentials, purely by where the digits are: the leftmost
     * columns whose count of digit cells reaches at least 80% of the busiest column's.
     */
    private fun pickCredentialColumns(
        rows: List<Map<Int, String>>,
        hasPassword: Boolean
    ): Pair<Int, Int?> {
        val digitCountByCol = sortedMapOf<Int, Int>()
        rows.forEach { row ->
            row.forEach { (col, text) ->
                if (digitsIn(text) != null) digitCountByCol[col] = (digitCountByCol[col] ?: 0) + 1
            }
        }
        if (digitCountByCol.isEmpty()) return 0 to (if (hasPassword) 1 else null)
        // Keep the columns carrying pretty much what the busiest one does: data bands are
        // continuous, stray columns are not.
        val maxCount = digitCountByCol.values.max()
        val kept = digitCountByCol.entries
            .filter { it.value >= maxCount * 0.8 }
            .map { it.key }
            .sorted()
        return (kept.getOrNull(0) ?: 0) to (if (hasPassword) kept.getOrNull(1) else null)
    }

    /** The longest run of digits inside a cell, if it holds any (the first one on ties). */
    private fun digitsIn(value: String?): String? {
        if (value == null) return null
        val runs = Regex("\\d+").findAll(value).map { it.value }
        return runs.maxByOrNull { it.length }
    }

    private fun readSharedStrings(bytes: ByteArray): List<String> {
        val parser = newParser(bytes)
        val strings = mutableListOf<String>()
        var current = StringBuilder()
        var inItem = false
        var event = parser.eventType
        while (event != XmlPullParser.END_DOCUMENT) {
            when (event) {
                XmlPullParser.START_TAG -> if (parser.name == "si") {
                    inItem = true; current = StringBuilder()
                }
                XmlPullParser.TEXT -> if (inItem) current.append(parser.text)
                XmlPullParser.END_TAG -> if (parser.name == "si" && inItem) {
                    // Rich text splits one string into runs ("r"/"t"); they all belong together.
                    strings += current.toString()
                    inItem = false
                }
            }
            event = parser.next()
        }
        return strings
    }

    private fun readSheetRows(bytes: ByteArray, sharedStrings: List<String>): List<Map<Int, String>> {
        val parser = newParser(bytes)
        val rows = mutableListOf<Map<Int, String>>()
        var row: MutableMap<Int, String>? = null
        var colIndex = -1        // a cell without an explicit r="" falls in the next column
        var cellIsShared = false
        var capturing = false    // inside <t> or <v>
        var buffer = StringBuilder()
        var event = parser.eventType
        while (event != XmlPullParser.END_DOCUMENT) {
            when (event) {
                XmlPullParser.START_TAG -> when (parser.name) {
                    "row" -> { row = mutableMapOf(); colIndex = -1 }
                    "c" -> {
                        cellIsShared = parser.getAttributeValue(null, "t") == "s"
                        colIndex = parser.getAttributeValue(null, "r")
                            ?.let(::columnIndexFromRef) ?: (colIndex + 1)
                    }
                    "t", "v" -> { capturing = true; buffer = StringBuilder() }
                }
                XmlPullParser.TEXT -> if (capturing) buffer.append(parser.text)
                XmlPullParser.END_TAG -> when (parser.name) {
                    "v" -> {
                        var text = buffer.toString()
                        if (cellIsShared) {
                            text = text.toIntOrNull()?.let(sharedStrings::getOrNull) ?: text
                        }
                        if (colIndex >= 0) row?.set(colIndex, text)
                        capturing = false
                    }
                    "t" -> if (capturing) {
                        if (colIndex >= 0) row?.set(colIndex, buffer.toString())
                        capturing = false
                    }
                    "row" -> row?.let(rows::add)
                }
            }
            event = parser.next()
        }
        return rows
    }

    /** "B7" → 1 (zero-based). The letters are base 26, A=1…Z=26. */
    private fun columnIndexFromRef(ref: String): Int {
        var n = 0
        for (c in ref) {
            if (!c.isLetter()) break
            n = n * 26 + (c.uppercaseChar() - 'A' + 1)
        }
        return n - 1
    }

    // ── PDF ─────────────────────────────────────────────────────────────────────

    private data class TextItem(val x: Float, val y: Float, val text: String)

    /** The cards of a PDF, or an empty list when none were found. */
    fun parsePdf(bytes: ByteArray, hasPassword: Boolean): List<Pair<String, String?>> =
        (parsePdfDetailed(bytes, hasPassword) as? CardParseResult.Success)?.cards ?: emptyList()

    fun parsePdfDetailed(bytes: ByteArray, hasPassword: Boolean): CardParseResult {
        val streams = decodeStreams(bytes)
        // ToUnicode CMaps are collected from all streams, since they may sit apart from the text.
        val cidMap = parseToUnicodeCMaps(streams)
        // The CMaps' codespace range gives the bytes per code: <00> one, <0000> two (the default).
        val cidBytes = streams.firstNotNullOfOrNull { codespacePattern.find(it) }?.let { (it.groupValues[1].length + 1) / 2 } ?: 2
        val pages = streams
            .filter { !it.contains("begincmap") && ("Tj" in it || "TJ" in it) }
            .map { clusterIntoRows(extractPositionedText(it, cidMap, cidBytes)) }
            .filter { it.isNotEmpty() }
            .takeIf { it.isNotEmpty() }
            ?: return CardParseResult.ScannedPdf

        // The card gap is learned once for the whole document.
        val gapThreshold = learnCardGapThreshold(pages.flatten())
        val cards = pages.flatMap { rows ->
            rows.flatMap { row ->
                splitRowIntoCards(row, gapThreshold, hasPassword).mapNotNull { card ->
                    val digits = card.mapNotNull { item ->
                        digitsIn(item.text)?.let { item to it }
                    }
                    if (digits.isEmpty()) return@mapNotNull null
                    // The longest digit run is the username; on equal length the rightmost item wins.
                    val best = digits.maxWithOrNull(compareBy({ it.second.length }, { it.first.x }))
                        ?: return@mapNotNull null
                    val user = best.second
                    if (!hasPassword || digits.size == 1) user to null
                    else {
                        val pass = digits.filter { it != best }
                            .maxByOrNull { it.second.length }?.second ?: return@mapNotNull null
                        user to pass
                    }
                }
            }
        }
        val distinct = cards.keepDominantShape()
        return if (distinct.isEmpty()) {
            CardParseResult.Empty("ما لقيت أرقام كروت داخل الملف.")
        } else {
            CardParseResult.Success(distinct)
        }
    }

    /**
     * Text-show operators, with the position they were shown at (`Tm`, or `Td`/`TD` relative to
     * the current position). Only the bare minimum of the content stream language is interpreted —
     * enough to cluster the text into rows and columns.
     */
    private fun extractPositionedText(
        content: String,
        cidMap: Map<Int, Char>,
        cidBytes: Int
    ): List<TextItem> {
        val items = mutableListOf<TextItem>()
        var x = 0f; var y = 0f          // current text position
        var i = 0
        while (i < content.length) {
            when {
                content[i] == '(' -> {  // Tj: a text-show operand followed by the operator
                    val (rawText, afterString) = readPdfLiteralString(content, i)
                    i = afterString
                    val after = skipWhitespace(content, i)
                    if (content.regionMatches(after, "Tj", 0, 2)) {
                        val text = applyCidMap(rawText, cidMap, cidBytes)
                        if (text.isNotBlank()) items += TextItem(x, y, text)
                        i = after + 2
                    }
                }
                content[i] == '[' -> { // TJ: array with strings, digits are kerning
                    val text = StringBuilder()
                    i++
                    while (i < content.length && content[i] != ']') {
                        if (content[i] == '(') {
                            val (part, next) = readPdfLiteralString(content, i)
                            text.append(part)
                            i = next
                        } else i++
                    }
                    if (i < content.length) i++ // ]
                    val after = skipWhitespace(content, i)
                    if (content.regionMatches(after, "TJ", 0, 2)) {
                        val mapped = applyCidMap(text.toString(), cidMap, cidBytes)
                        if (mapped.isNotBlank()) items += TextItem(x, y, mapped)
                        i = after + 2
                    }
                }
                content.regionMatches(i, "BT", 0, 2) -> { x = 0f; y = 0f; i += 2 }
                isOperator(content, i, "Tm") -> {
                    // a b c d e f `Tm` — last two numbers are the translation (position)
                    val nums = numbersBefore(content, i)
                    if (nums.size >= 6) {
                        x = nums[nums.size - 2]; y = nums[nums.size - 1]
                    }
                    i += 2
                }
                isOperator(content, i, "Td") || isOperator(content, i, "TD") -> {
                    val nums = numbersBefore(content, i)
                    if (nums.size >= 2) {
                        x += nums[nums.size - 2]; y += nums[nums.size - 1]
                    }
                    i += 2
                }
                else -> i++
            }
        }
        return items
    }

    private fun isOperator(s: String, at: Int, op: String): Boolean =
        s.regionMatches(at, op, 0, op.length) && (at + op.length >= s.length || !s[at + op.length].isLetterOrDigit())

    private fun numbersBefore(s: String, at: Int): List<Float> {
        val window = s.substring((at - 140).coerceAtLeast(0), at)
        return numberPattern.findAll(window).mapNotNull { it.value.toFloatOrNull() }.toList()
    }

    /** Rows = items on one Y (± tolerance), read from top to bottom. */
    private fun clusterIntoRows(items: List<TextItem>, tolerance: Float = 3f): List<List<TextItem>> {
        val rows = mutableListOf<MutableList<TextItem>>()
        items.sortedByDescending { it.y }.forEach { item ->
            val row = rows.firstOrNull { abs(it.first().y - item.y) <= tolerance }
            if (row != null) row += item else rows += mutableListOf(item)
        }
        return rows
    }

    /**
     * Learns one horizontal gap threshold for the whole document: the biggest jump between
     * consecutive sorted intra-row gaps separates gaps inside a card from gaps between cards.
     * Without a jump of at least 2× there is no threshold (null).
     */
    private fun learnCardGapThreshold(rows: List<List<TextItem>>): Float? {
        val gaps = rows.flatMap { row ->
            row.sortedBy { it.x }.zipWithNext { a, b -> b.x - a.x }
        }.filter { it > 0f }.sorted()
        if (gaps.size < 2) return null
        var bestRatio = 1f
        var bestThreshold: Float? = null
        gaps.zipWithNext().forEach { (a, b) ->
            if (a <= 0f) return@forEach
            val ratio = b / a
            if (ratio > bestRatio) { bestRatio = ratio; bestThreshold = (a + b) / 2f }
        }
        return if (bestRatio >= 2f) bestThreshold else null
    }

    private fun splitRowIntoCards(
        row: List<TextItem>,
        threshold: Float?,
        hasPassword: Boolean
    ): List<List<TextItem>> {
        val sorted = row.sortedBy { it.x }
        if (sorted.size <= 1) return listOf(sorted)
        // No gap tells cards apart: a card with a password spans the row, one without is one item.
        if (threshold == null) return if (hasPassword) listOf(sorted) else sorted.map { listOf(it) }
        val cards = mutableListOf(mutableListOf(sorted.first()))
        sorted.zipWithNext().forEachIndexed { i, (a, b) ->
            if (b.x - a.x > threshold) cards += mutableListOf(sorted[i + 1])
            else cards.last() += sorted[i + 1]
        }
        return cards
    }

    /**
     * Keeps the cards whose username has the most common length, when at least 60% of them share
     * it; otherwise keeps the usernames of four or more digits.
     */
    private fun List<Pair<String, String?>>.keepDominantShape(): List<Pair<String, String?>> {
        if (isEmpty()) return this
        val lenCount = groupingBy { it.first.length }.eachCount()
        val dominant = lenCount.maxByOrNull { it.value } ?: return this
        val mainLen = dominant.key
        return if (dominant.value >= size * 0.6) filter { it.first.length == mainLen }
        else filter { it.first.length >= 4 } // no dominant length: drop only very short numbers
    }

    // ── helpers ───────────────────────────────────────────────────────────

    /**
     * Extract the text of each `stream … endstream`, inflating `FlateDecode` when needed.
     * It does not intend to be a PDF library.
     */
    private fun decodeStreams(bytes: ByteArray): List<String> {
        val raw = String(bytes, Charsets.ISO_8859_1)
        val out = mutableListOf<String>()
        var from = 0
        while (true) {
            val start = raw.indexOf("stream", from).takeIf { it >= 0 } ?: break
            val dictStart = raw.lastIndexOf("<<", start).let { if (it < 0) 0 else it }
            val compressed = raw.substring(dictStart, start).contains("FlateDecode")
            val dataStart = skipStreamKeyword(raw, start)
            val end = raw.indexOf("endstream", dataStart).takeIf { it >= 0 } ?: break
            val slice = bytes.copyOfRange(dataStart, minOf(end, bytes.size))
            val content = if (compressed) inflateOrNull(slice) else slice
            content?.let { out += String(it, Charsets.ISO_8859_1) }
            from = end + 9
        }
        return out
    }

    private fun skipStreamKeyword(raw: String, streamAt: Int): Int {
        var at = streamAt + 6 // len("stream")
        if (at < raw.length && raw[at] == '\r') at++
        if (at < raw.length && raw[at] == '\n') at++
        return at
    }

    private fun inflateOrNull(data: ByteArray): ByteArray? = try {
        val inflater = Inflater()
        try {
            inflater.setInput(data)
            val out = ByteArrayOutputStream(data.size * 3)
            val chunk = ByteArray(4096)
            while (!inflater.finished()) {
                val n = inflater.inflate(chunk)
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) break
                out.write(chunk, 0, n)
            }
            out.toByteArray().takeIf { it.isNotEmpty() }
        } finally {
            inflater.end()
        }
    } catch (e: Exception) {
        null
    }

    /** Collects CID → character mappings from the bfchar and bfrange sections of ToUnicode CMaps. */
    private fun parseToUnicodeCMaps(streams: List<String>): Map<Int, Char> {
        val map = mutableMapOf<Int, Char>()
        streams.forEach { s ->
            if ("begincmap" !in s) return@forEach
            Regex("beginbfchar(.*?)endbfchar", RegexOption.DOT_MATCHES_ALL).findAll(s).forEach { m ->
                Regex("<([0-9a-fA-F]+)>\\s*<([0-9a-fA-F]+)>").findAll(m.groupValues[1]).forEach { e ->
                    val from = e.groupValues[1].toIntOrNull(16) ?: return@forEach
                    val hex = e.groupValues[2]
                    // Only the first UTF-16 unit of the destination is kept.
                    val to = hex.take(4).toIntOrNull(16) ?: return@forEach
                    map[from] = to.toChar()
                }
            }
            Regex("beginbfrange(.*?)endbfrange", RegexOption.DOT_MATCHES_ALL).findAll(s).forEach { m ->
                Regex("<([0-9a-fA-F]+)>\\s*<([0-9a-fA-F]+)>\\s*<([0-9a-fA-F]+)>").findAll(m.groupValues[1]).forEach { e ->
                    val a = e.groupValues[1].toIntOrNull(16) ?: return@forEach
                    val b = e.groupValues[2].toIntOrNull(16) ?: return@forEach
                    val dst = e.groupValues[3].take(4).toIntOrNull(16) ?: return@forEach
                    if (a > b) return@forEach
                    for (code in a..b) map[code] = (dst + (code - a)).toChar()
                }
            }
        }
        return map
    }

    /**
     * [bytes] bytes per CID. With no map, or a length that is no whole number of CIDs, the text is
     * returned unchanged.
     */
    private fun applyCidMap(raw: String, map: Map<Int, Char>, bytes: Int): String {
        if (map.isEmpty() || raw.length % bytes != 0) return raw
        val out = StringBuilder(raw.length / bytes)
        var i = 0
        while (i < raw.length) {
            var cid = 0
            for (k in 0 until bytes) cid = (cid shl 8) or (raw[i + k].code and 0xFF)
            map[cid]?.let(out::append) // not mappable → leave it out, not mislabel it
            i += bytes
        }
        return out.toString()
    }

    private fun skipWhitespace(s: String, from: Int): Int {
        var i = from
        while (i < s.length && s[i].isWhitespace()) i++
        return i
    }

    /** Read a balanced parenthesized PDF literal string handling escapes. Returns (text, indexAfter). */
    private fun readPdfLiteralString(s: String, open: Int): Pair<String, Int> {
        val buf = StringBuilder()
        var depth = 1
        var i = open + 1
        while (i < s.length && depth > 0) {
            val c = s[i]
            when {
                c == '(' -> { depth++; buf.append(c) }
                c == ')' -> { depth--; if (depth > 0) buf.append(c) }
                c == '\\' -> if (i + 1 < s.length) {
                    when (val e = s[i + 1]) {
                        '(', ')', '\\' -> buf.append(e)
                        'n' -> buf.append('\n'); 'r' -> buf.append('\r'); 't' -> buf.append('\t')
                        in '0'..'7' -> {
                            var code = 0
                            var k = i + 1
                            while (k < s.length && k < i + 4 && s[k] in '0'..'7') { code = code * 8 + (s[k] - '0'); k++ }
                            buf.append((code and 0xFF).toChar())
                            i = k - 2
                        }
                        else -> buf.append(s[i + 1])
                    }
                    i++
                }
                else -> buf.append(c)
            }
            i++
        }
        return buf.toString() to i
    }

    private fun newParser(bytes: ByteArray): XmlPullParser =
        XmlPullParserFactory.newInstance().newPullParser().apply {
            setInput(ByteArrayInputStream(bytes), "UTF-8")
        }

    private val codespacePattern = Regex("begincodespacerange\\s*<([0-9a-fA-F]+)>")

    private val numberPattern = Regex("""[-+]?[0-9]*\.?[0-9]+""")
}
