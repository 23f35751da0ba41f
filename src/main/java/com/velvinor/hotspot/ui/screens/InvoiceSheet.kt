/*
 * Draws invoice pages onto an Android Canvas in fixed page coordinates, with all text set right to
 * left. Most block functions take a top y and return the y where the next block should begin, so a
 * caller stacks them down the page, while header starts at the top and footer sits in a fixed band
 * near the bottom. Every string goes through text, which builds a StaticLayout and pins its right
 * edge at a given x. measure, cellHeight and rowHeight build layouts from the same size and
 * spacing settings, so heights worked out ahead of time come close to what is drawn. Calling init
 * before drawing loads the bundled typefaces; otherwise the platform defaults are used.
 */
package com.velvinor.hotspot.ui.screens

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.text.TextDirectionHeuristics
import android.text.TextPaint
import android.text.TextUtils
import androidx.core.content.res.ResourcesCompat
import com.velvinor.hotspot.R

internal object InvoiceSheet {
    const val WIDTH = 595
    const val HEIGHT = 842
    const val MARGIN = 40f
    /**
     * Worked out at compile time: RIGHT = 595 - 40 = 555 and CONTENT = 555 - 40 = 515, the usable
     * width between the margins.
     */
    const val RIGHT = WIDTH - MARGIN
    const val CONTENT = RIGHT - MARGIN
    /**
     * Body blocks are expected to end above this y, because footer always draws its rule here.
     */
    const val FOOTER_TOP = 784f

    val accent: Int = Color.rgb(98, 70, 234)
    val ink: Int = Color.rgb(17, 20, 32)
    val body: Int = Color.rgb(52, 56, 72)
    val muted: Int = Color.rgb(112, 117, 135)
    val line: Int = Color.rgb(205, 209, 220)
    val head: Int = Color.rgb(242, 243, 247)
    val soft: Int = Color.rgb(249, 249, 252)
    val success: Int = Color.rgb(20, 128, 74)
    val warn: Int = Color.rgb(176, 104, 0)

    /**
     * The typefaces are shared state on the object, so every caller is affected once init has run;
     * until then these defaults apply.
     */
    private var regular: Typeface = Typeface.DEFAULT
    private var medium: Typeface = Typeface.DEFAULT
    private var bold: Typeface = Typeface.DEFAULT_BOLD

    /**
     * Each font loads on its own, so a font that throws or comes back null leaves only that weight
     * on its default.
     */
    fun init(context: Context) {
        runCatching { ResourcesCompat.getFont(context, R.font.plex_arabic_regular) }.getOrNull()?.let { regular = it }
        runCatching { ResourcesCompat.getFont(context, R.font.plex_arabic_medium) }.getOrNull()?.let { medium = it }
        runCatching { ResourcesCompat.getFont(context, R.font.plex_arabic_bold) }.getOrNull()?.let { bold = it }
    }

    /**
     * Under the RTL direction used in text, START (ALIGN_NORMAL) hugs the right edge of the box
     * and LEFT (ALIGN_OPPOSITE) hugs the left edge.
     */
    enum class Align { START, CENTER, LEFT }

    /**
     * weight is a relative share of CONTENT (see widths); numeric centres the header and cells and
     * draws the first cell line bold, as mono also does.
     */
    data class Column(val title: String, val weight: Float, val numeric: Boolean = false, val mono: Boolean = false)

    /**
     * Each call makes a new Paint, so callers can change it without affecting other draws.
     */
    private fun stroke(c: Int = line, w: Float = 0.8f) = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = c; style = Paint.Style.STROKE; strokeWidth = w
    }

    private fun fill(c: Int) = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = c }

    /**
     * Returns a fixed 104, which is 14 below the rule drawn at y 90.
     */
    fun header(canvas: Canvas, title: String, subtitle: String, number: String): Float {
        canvas.drawRect(0f, 0f, WIDTH.toFloat(), 5f, fill(accent))
        mark(canvas, RIGHT - 18f, 46f, 36f, accent)
        text(canvas, "", RIGHT - 44f, 28f, 19f, 2, ink, 200f, Align.START, 2)
        text(canvas, "منصة كروت الإنترنت والشبكات", RIGHT - 44f, 54f, 9f, 0, muted, 200f, Align.START, 2)
        text(canvas, title, 300f, 24f, 20f, 2, ink, 260f, Align.LEFT, 2)
        text(canvas, subtitle, 300f, 52f, 9.5f, 0, muted, 260f, Align.LEFT, 2)
        text(canvas, number, 300f, 66f, 10.5f, 1, body, 260f, Align.LEFT, 2)
        canvas.drawLine(MARGIN, 90f, RIGHT, 90f, stroke(ink, 1.2f))
        return 104f
    }

    /**
     * Every coordinate is a fraction of a size-by-size square centred on (cx, cy), and the stroke
     * width scales too, so the mark keeps its proportions at any size: two stroked arcs in the
     * upper half, a filled closed path below them, and a small dot near the bottom.
     */
    fun mark(canvas: Canvas, cx: Float, cy: Float, size: Float, tint: Int) {
        val l = cx - size / 2f; val t = cy - size / 2f
        val s = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = tint; style = Paint.Style.STROKE; strokeWidth = size * 0.095f; strokeCap = Paint.Cap.ROUND
        }
        canvas.drawArc(RectF(l + size * 0.07f, t + size * 0.02f, l + size * 0.93f, t + size * 0.52f), 205f, 130f, false, s)
        canvas.drawArc(RectF(l + size * 0.23f, t + size * 0.2f, l + size * 0.77f, t + size * 0.52f), 210f, 120f, false, s)
        val p = Path().apply {
            moveTo(l + size * 0.5f, t + size * 0.44f)
            cubicTo(l + size * 0.35f, t + size * 0.44f, l + size * 0.29f, t + size * 0.56f, l + size * 0.29f, t + size * 0.68f)
            lineTo(l + size * 0.29f, t + size * 0.76f)
            lineTo(l + size * 0.22f, t + size * 0.84f)
            lineTo(l + size * 0.78f, t + size * 0.84f)
            lineTo(l + size * 0.71f, t + size * 0.76f)
            lineTo(l + size * 0.71f, t + size * 0.68f)
            cubicTo(l + size * 0.71f, t + size * 0.56f, l + size * 0.65f, t + size * 0.44f, l + size * 0.5f, t + size * 0.44f)
            close()
        }
        canvas.drawPath(p, fill(tint))
        canvas.drawCircle(l + size * 0.5f, t + size * 0.91f, size * 0.065f, fill(tint))
    }

    fun factStrip(
        canvas: Canvas,
        top: Float,
        facts: List<Pair<String, String>>,
        valueColors: Map<Int, Int> = emptyMap(),
    ): Float {
        // Cells share the width equally; with three facts cellW = 515 / 3 ≈ 171.7. With an empty
        // list the loop never runs, so only the frame is drawn.
        val cellW = CONTENT / facts.size
        val h = 44f
        canvas.drawRect(MARGIN, top, RIGHT, top + h, stroke())
        var right = RIGHT
        // Cells are placed from the right edge leftward, so fact 0 spans 555 down to about 383.3
        // in the three-fact case.
        facts.forEachIndexed { i, (label, value) ->
            val next = right - cellW
            text(canvas, label, right - 10f, top + 7f, 8.5f, 0, muted, cellW - 20f, Align.START, 2)
            // valueColors is keyed by fact index; any index not in the map uses ink.
            text(canvas, value, right - 10f, top + 21f, 10.5f, 2, valueColors[i] ?: ink, cellW - 20f, Align.START, 1)
            right = next
            // Dividers go only between cells, because the outer frame already closes the leftmost
            // side.
            if (i < facts.size - 1) canvas.drawLine(right, top, right, top + h, stroke())
        }
        return top + h + 14f
    }

    fun parties(
        canvas: Canvas,
        top: Float,
        rightTitle: String, rightRows: List<Pair<String, String>>,
        leftTitle: String, leftRows: List<Pair<String, String>>,
    ): Float {
        val gap = 14f
        // Two boxes share the width after the gap: (515 - 14) / 2 = 250.5 each.
        val cellW = (CONTENT - gap) / 2f
        val rows = maxOf(rightRows.size, leftRows.size)
        // Both boxes take the height of the longer list, for example 3 and 2 rows give 24 + 3 × 19
        // + 10 = 91.
        val height = 24f + rows * 19f + 10f
        party(canvas, RIGHT - cellW, top, RIGHT, top + height, rightTitle, rightRows)
        party(canvas, MARGIN, top, MARGIN + cellW, top + height, leftTitle, leftRows)
        return top + height + 16f
    }

    /**
     * Draws a 24-high title band, then rows of a 78-wide label at the right with the value
     * starting 88 in from the right edge.
     */
    private fun party(canvas: Canvas, l: Float, t: Float, r: Float, b: Float, title: String, rows: List<Pair<String, String>>) {
        canvas.drawRect(l, t, r, t + 24f, fill(head))
        canvas.drawRect(l, t, r, b, stroke())
        canvas.drawLine(l, t + 24f, r, t + 24f, stroke())
        text(canvas, title, r - 10f, t + 6f, 9.5f, 2, ink, r - l - 20f, Align.START, 2)
        var y = t + 32f
        rows.forEach { (label, value) ->
            text(canvas, label, r - 10f, y, 9f, 0, muted, 78f, Align.START, 2)
            // The value is set one unit higher because it uses a larger size than its label.
            text(canvas, value, r - 88f, y - 1f, 10f, 1, ink, r - l - 98f, Align.START, 1)
            y += 19f
        }
    }

    fun section(canvas: Canvas, title: String, top: Float, note: String? = null): Float {
        text(canvas, title, RIGHT, top, 11.5f, 2, ink, 320f, Align.START, 2)
        if (note != null) text(canvas, note, MARGIN + 220f, top + 2f, 9f, 0, muted, 220f, Align.LEFT, 2)
        // Advances by 22 whether or not a note is drawn.
        return top + 22f
    }

    /**
     * Public so a caller can know a row's height before drawing it; tableRow uses the same value.
     */
    fun rowHeight(columns: List<Column>, cells: List<String>): Float {
        val widths = widths(columns)
        // Each cell's measured height plus 12 padding, taking the tallest; cells must not
        // outnumber columns, since widths and columns are indexed by cell position. An empty cell
        // list gives 24.
        val h = cells.mapIndexed { i, value -> cellHeight(value, widths[i] - 14f, columns[i]) + 12f }.maxOrNull() ?: 24f
        // Floors the row at 24, for example a tallest cell of 8 still yields 24, while one of 30
        // yields 42.
        return maxOf(24f, h)
    }

    private fun widths(columns: List<Column>): List<Float> {
        // Weights 2, 1, 1 give a total of 4 and widths 257.5, 128.75 and 128.75.
        val total = columns.sumOf { it.weight.toDouble() }.toFloat()
        return columns.map { CONTENT * it.weight / total }
    }

    // A cell holds a main line and an optional smaller second line.
    private fun cellHeight(cell: String, w: Float, column: Column): Float {
        // limit = 2 keeps any further newlines inside the second line instead of making more
        // lines.
        val lines = cell.split('\n', limit = 2)
        var h = measure(lines[0], 10f, 1, w, 3)
        // The 2-unit gap matches the offset tableRow uses when it draws the second line.
        if (lines.size > 1) h += 2f + measure(lines[1], 8.5f, 0, w, 3)
        return h
    }

    fun tableHead(canvas: Canvas, top: Float, columns: List<Column>): Float {
        val widths = widths(columns)
        val h = 24f
        canvas.drawRect(MARGIN, top, RIGHT, top + h, fill(head))
        canvas.drawRect(MARGIN, top, RIGHT, top + h, stroke(line, 0.9f))
        var right = RIGHT
        columns.forEachIndexed { i, column ->
            val next = right - widths[i]
            // Header titles are always bold; numeric columns are centred.
            text(canvas, column.title, right - 7f, top + 6f, 9f, 2, ink, widths[i] - 14f, if (column.numeric) Align.CENTER else Align.START, 2)
            right = next
            if (i < columns.size - 1) canvas.drawLine(right, top, right, top + h, stroke())
        }
        return top + h
    }

    fun tableRow(canvas: Canvas, top: Float, columns: List<Column>, cells: List<String>, shaded: Boolean): Float {
        val widths = widths(columns)
        val h = rowHeight(columns, cells)
        if (shaded) canvas.drawRect(MARGIN, top, RIGHT, top + h, fill(soft))
        canvas.drawRect(MARGIN, top, RIGHT, top + h, stroke())
        var right = RIGHT
        cells.forEachIndexed { i, cell ->
            val column = columns[i]
            val w = widths[i] - 14f
            val ch = cellHeight(cell, w, column)
            // Centres the cell's text block vertically, for example h 40 and ch 20 put the text at
            // top + 10.
            val y = top + (h - ch) / 2f
            val align = if (column.numeric) Align.CENTER else Align.START
            val lines = cell.split('\n', limit = 2)
            val next = right - widths[i]
            text(canvas, lines[0], right - 7f, y, 10f, if (column.mono || column.numeric) 2 else 1, ink, w, align, 3)
            if (lines.size > 1) {
                val firstH = measure(lines[0], 10f, 1, w, 3)
                // The second line starts below the measured first line plus the same 2-unit gap
                // counted in cellHeight.
                text(canvas, lines[1], right - 7f, y + firstH + 2f, 8.5f, 0, muted, w, align, 3)
            }
            right = next
            // Dividers are drawn only between cells, counted by cells and not columns.
            if (i < cells.size - 1) canvas.drawLine(right, top, right, top + h, stroke())
        }
        return top + h
    }

    fun totals(
        canvas: Canvas,
        top: Float,
        rows: List<Pair<String, String>>,
        grand: Pair<String, String>,
        words: String,
        status: String,
        statusColor: Int,
    ): Float {
        // The amounts box sits at the left margin, 236 wide, with labels in its right half and
        // values in its left half.
        val boxW = 236f
        val labelW = boxW / 2f
        var y = top
        rows.forEach { (label, value) ->
            val h = 22f
            canvas.drawRect(MARGIN, y, MARGIN + boxW, y + h, stroke())
            canvas.drawLine(MARGIN + labelW, y, MARGIN + labelW, y + h, stroke())
            text(canvas, label, MARGIN + boxW - 8f, y + 5f, 9.5f, 0, body, labelW - 16f, Align.START, 2)
            text(canvas, value, MARGIN + labelW - 8f, y + 4f, 10f, 2, ink, labelW - 16f, Align.LEFT, 2)
            // Each ordinary row is 22 high, so two rows plus the 30-high grand row end at top +
            // 74.
            y += h
        }
        val gh = 30f
        canvas.drawRect(MARGIN, y, MARGIN + boxW, y + gh, fill(head))
        canvas.drawRect(MARGIN, y, MARGIN + boxW, y + gh, stroke(ink, 1.3f))
        canvas.drawLine(MARGIN + labelW, y, MARGIN + labelW, y + gh, stroke())
        text(canvas, grand.first, MARGIN + boxW - 8f, y + 8f, 10.5f, 2, ink, labelW - 16f, Align.START, 2)
        text(canvas, grand.second, MARGIN + labelW - 8f, y + 6f, 13f, 2, ink, labelW - 16f, Align.LEFT, 2)
        y += gh

        // The right column starts at 40 + 236 + 20 = 296 and is 555 - 296 = 259 wide.
        val tLeft = MARGIN + boxW + 20f
        val tWidth = RIGHT - tLeft
        text(canvas, "المبلغ كتابةً", RIGHT, top, 9f, 0, muted, tWidth + 4f, Align.START, 2)
        val wh = measure(words, 10f, 1, tWidth, 3)
        text(canvas, words, RIGHT, top + 15f, 10f, 1, ink, tWidth, Align.START, 3)
        // The status chip sits 12 below the measured height of the words, so longer wording pushes
        // it down.
        val chipY = top + 15f + wh + 12f
        // Chip width is the label's single-line width plus 22; the label starts 11 in from the
        // right, leaving even padding on both sides.
        val chipWidth = measureLabel(status, 9.5f, 2) + 22f
        canvas.drawRoundRect(RectF(RIGHT - chipWidth, chipY, RIGHT, chipY + 22f), 4f, 4f, stroke(statusColor, 1.1f))
        text(canvas, status, RIGHT - 11f, chipY + 4f, 9.5f, 2, statusColor, chipWidth - 16f, Align.START, 1)
        // Returns 18 below whichever column ends lower.
        return maxOf(y, chipY + 22f) + 18f
    }

    fun notes(canvas: Canvas, top: Float, lines: List<String>): Float {
        // Each note is held to one line, so a fixed 15-unit step works; three notes give 22 + 45 +
        // 6 = 73, and the return value is top + 85.
        val h = 22f + lines.size * 15f + 6f
        canvas.drawRect(MARGIN, top, RIGHT, top + h, fill(soft))
        canvas.drawRect(MARGIN, top, RIGHT, top + h, stroke())
        text(canvas, "", RIGHT - 10f, top + 6f, 9f, 2, ink, 200f, Align.START, 2)
        var y = top + 22f
        lines.forEach {
            text(canvas, "" + it, RIGHT - 10f, y, 8.8f, 0, body, CONTENT - 20f, Align.START, 1)
            y += 15f
        }
        return top + h + 12f
    }

    /**
     * Drawn at fixed positions regardless of where the body ended; the bottom accent band runs
     * from 838 to HEIGHT, matching the 5-high band header draws at the top.
     */
    fun footer(canvas: Canvas, issuer: String, page: Int, pages: Int) {
        canvas.drawLine(MARGIN, FOOTER_TOP, RIGHT, FOOTER_TOP, stroke(line, 0.8f))
        text(canvas, issuer, RIGHT, FOOTER_TOP + 9f, 8.5f, 0, muted, CONTENT - 90f, Align.START, 2)
        text(canvas, "" + page + "" + pages, MARGIN + 90f, FOOTER_TOP + 9f, 8.5f, 1, body, 90f, Align.LEFT, 2)
        canvas.drawRect(0f, 838f, WIDTH.toFloat(), HEIGHT.toFloat(), fill(accent))
    }

    // weight: 0 regular, 1 medium, 2 bold
    private fun paint(size: Float, weight: Int, color: Int) = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = size; this.color = color
        // Any weight other than 1 or 2 falls back to regular.
        typeface = when (weight) { 2 -> bold; 1 -> medium; else -> regular }
    }

    fun text(
        canvas: Canvas, value: String, right: Float, top: Float, size: Float,
        weight: Int = 0, color: Int = ink, width: Float = CONTENT,
        align: Align = Align.START, maxLines: Int = 2,
    ) {
        // Width is truncated to whole units and kept at least 10, so narrow or negative widths
        // still build a layout.
        val w = width.toInt().coerceAtLeast(10)
        // A blank value is replaced by one space, so the layout still has one line of height.
        val layout = StaticLayout.Builder.obtain(value.ifBlank { " " }, 0, value.ifBlank { " " }.length, paint(size, weight, color), w)
            .setAlignment(
                when (align) {
                    Align.START -> Layout.Alignment.ALIGN_NORMAL
                    Align.CENTER -> Layout.Alignment.ALIGN_CENTER
                    Align.LEFT -> Layout.Alignment.ALIGN_OPPOSITE
                }
            )
            .setTextDirection(TextDirectionHeuristics.RTL)
            .setIncludePad(false)
            .setMaxLines(maxLines)
            .setEllipsize(TextUtils.TruncateAt.END)
            .setLineSpacing(0f, 1.05f)
            .build()
        // save and restore keep the translation from shifting later draws on the same canvas.
        canvas.save()
        // Moving the origin to right - w makes the layout's right edge land at right, for example
        // right 555 with width 200 draws from 355.
        canvas.translate(right - w, top)
        layout.draw(canvas)
        canvas.restore()
    }

    /**
     * Applies the same size, weight, wrap width, RTL direction and 1.05 line spacing as text, so
     * the height matches what text would draw for the same arguments.
     */
    fun measure(value: String, size: Float, weight: Int, width: Float, maxLines: Int = 3): Float {
        val text = value.ifBlank { " " }
        return StaticLayout.Builder.obtain(text, 0, text.length, paint(size, weight, ink), width.toInt().coerceAtLeast(10))
            .setTextDirection(TextDirectionHeuristics.RTL)
            .setIncludePad(false)
            .setMaxLines(maxLines)
            .setLineSpacing(0f, 1.05f)
            .build().height.toFloat()
    }

    /**
     * Gives the single-line advance width with no wrapping, which is what the status chip needs.
     */
    private fun measureLabel(value: String, size: Float, weight: Int): Float {
        val paint = paint(size, weight, ink)
        return paint.measureText(value)
    }
}
