package com.velvinor.hotspot.data.cards

import java.io.ByteArrayOutputStream
import java.util.zip.Deflater
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Reading an owner's card file (txt, xlsx, pdf) into username/password pairs. */
@RunWith(RobolectricTestRunner::class)
class CardImportParserTest {

    @Test
    fun readsCardsFromATextFile() {
        val text = "Cards of 2024-05\n41001 7310\n41002,7311\n41003\t7312\n"
        assertEquals(
            listOf("41001" to "7310", "41002" to "7311", "41003" to "7312"),
            CardImportParser.parseTextFile(text, hasPassword = true),
        )
        // Without passwords only the username is kept; the header's short numbers are dropped
        // because most usernames share one length.
        assertEquals(
            listOf("41001" to null, "41002" to null, "41003" to null),
            CardImportParser.parseTextFile(text, hasPassword = false),
        )
    }

    @Test
    fun readsCardsFromTheDigitColumnsOfAnXlsxFile() {
        val xlsx = zip(
            "xl/worksheets/sheet1.xml" to sheet(
                // A stray number in one header cell does not make B a credential column.
                listOf("""<c r="A1" t="s"><v>0</v></c><c r="B1" t="s"><v>1</v></c>"""),
                listOf("""<c r="A2" t="s"><v>2</v></c><c r="C2"><v>52001</v></c><c r="D2"><v>8420</v></c>"""),
                listOf("""<c r="A3" t="s"><v>2</v></c><c r="C3"><v>52002</v></c><c r="D3"><v>8421</v></c>"""),
            ),
            // The shared strings come after the sheet in the archive, as some writers order them.
            "xl/sharedStrings.xml" to """<sst><si><t>Package</t></si><si><t>Note 5</t></si><si><r><t>باقة </t></r><r><t>يومية</t></r></si></sst>""",
        )
        assertEquals(
            listOf("52001" to "8420", "52002" to "8421"),
            CardImportParser.parseXlsx(xlsx, hasPassword = true),
        )
    }

    @Test
    fun cellsWithoutReferencesCountTheirColumnsAfreshInEachRow() {
        val xlsx = zip(
            "xl/worksheets/sheet1.xml" to sheet(
                listOf("""<c><v>52001</v></c><c><v>8420</v></c>"""),
                listOf("""<c><v>52002</v></c><c><v>8421</v></c>"""),
            ),
        )
        assertEquals(
            listOf("52001" to "8420", "52002" to "8421"),
            CardImportParser.parseXlsx(xlsx, hasPassword = true),
        )
    }

    @Test
    fun readsSideBySideCardsFromAPdfByPosition() {
        // Two cards a row; inside a card the password sits 60 units right of the username, and
        // the next card starts 200 units further.
        val content = """
            BT 1 0 0 1 50 700 Tm (41001) Tj 60 0 Td (7310) Tj 200 0 Td (41002) Tj 60 0 Td (7311) Tj ET
            BT 1 0 0 1 50 650 Tm (41003) Tj 60 0 Td (7312) Tj 200 0 Td (41004) Tj 60 0 Td (7313) Tj ET
        """.trimIndent()
        val result = CardImportParser.parsePdfDetailed(pdf(content, compressed = true), hasPassword = true)
        assertEquals(
            CardParseResult.Success(
                listOf("41001" to "7310", "41002" to "7311", "41003" to "7312", "41004" to "7313"),
            ),
            result,
        )
        // An octal escape is one byte: \064 is the digit 4.
        val escaped = pdf(content.replace("(41001)", "(\\0641001)"), compressed = false)
        assertEquals(result, CardImportParser.parsePdfDetailed(escaped, hasPassword = true))
    }

    @Test
    fun readsOneCardARowAndTheCodesOfAOneByteFont() {
        // One card a row: on every row the password sits 60 units right of the username.
        val rows = """
            BT 1 0 0 1 50 700 Tm (41001) Tj 60 0 Td (7310) Tj ET
            BT 1 0 0 1 50 650 Tm (41002) Tj 60 0 Td (7311) Tj ET
        """.trimIndent()
        val cards = CardParseResult.Success(listOf("41001" to "7310", "41002" to "7311"))
        assertEquals(cards, CardImportParser.parsePdfDetailed(pdf(rows, compressed = false), hasPassword = true))
        // The same rows in a subset font whose one-byte codes 1 to 10 stand for the digits 0 to 9,
        // as its ToUnicode map, a stream of its own, says.
        val cmap = "begincmap 1 begincodespacerange <00> <FF> endcodespacerange 1 beginbfrange <01> <0A> <0030> endbfrange endcmap"
        val coded = rows.replace(Regex("""\((\d+)\)""")) { m -> m.groupValues[1].map { "\\%03o".format(it - '0' + 1) }.joinToString("", "(", ")") }
        assertEquals(cards, CardImportParser.parsePdfDetailed(pdf(coded, compressed = true) + pdf(cmap, compressed = false), hasPassword = true))
    }

    @Test
    fun tellsAScannedPdfFromOneWithoutCards() {
        val scanned = pdf("q 595 0 0 842 0 0 cm /Im0 Do Q", compressed = false)
        assertSame(CardParseResult.ScannedPdf, CardImportParser.parsePdfDetailed(scanned, hasPassword = true))
        val noCards = pdf("BT 1 0 0 1 50 700 Tm (Price list) Tj ET", compressed = false)
        assertEquals(
            CardParseResult.Empty("ما لقيت أرقام كروت داخل الملف."),
            CardImportParser.parsePdfDetailed(noCards, hasPassword = true),
        )
    }

    private fun sheet(vararg rows: List<String>): String =
        "<worksheet><sheetData>" +
            rows.mapIndexed { i, cells -> """<row r="${i + 1}">${cells.joinToString("")}</row>""" }.joinToString("") +
            "</sheetData></worksheet>"

    private fun zip(vararg entries: Pair<String, String>): ByteArray {
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { zip ->
            entries.forEach { (name, text) ->
                zip.putNextEntry(ZipEntry(name))
                zip.write(text.toByteArray(Charsets.UTF_8))
                zip.closeEntry()
            }
        }
        return out.toByteArray()
    }

    private fun pdf(content: String, compressed: Boolean): ByteArray {
        val data = content.toByteArray(Charsets.ISO_8859_1).let { if (compressed) deflate(it) else it }
        val filter = if (compressed) " /Filter /FlateDecode" else ""
        val out = ByteArrayOutputStream()
        out.write("%PDF-1.4\n1 0 obj\n<< /Length ${data.size}$filter >>\nstream\n".toByteArray(Charsets.ISO_8859_1))
        out.write(data)
        out.write("\nendstream\nendobj\n%%EOF\n".toByteArray(Charsets.ISO_8859_1))
        return out.toByteArray()
    }

    private fun deflate(data: ByteArray): ByteArray {
        val deflater = Deflater().apply { setInput(data); finish() }
        val out = ByteArrayOutputStream()
        val buffer = ByteArray(1024)
        while (!deflater.finished()) out.write(buffer, 0, deflater.deflate(buffer))
        return out.toByteArray()
    }
}
