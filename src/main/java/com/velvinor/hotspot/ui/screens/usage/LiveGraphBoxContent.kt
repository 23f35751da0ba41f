/*
 * Draws a live throughput strip from the latest 60 samples, right-aligned so the newest sample
 * always sits on the right edge. invoke measures the box and derives the column spacing and
 * padding. drawGraph then paints the baseline, a filled total-rate area, a download-rate line and
 * an end dot. Icons from spikeMarks are laid over the same positions through yFor, so the canvas
 * and the badges share one scale set by peak. With fewer than two samples or a non-positive peak,
 * only the baseline and a placeholder text show.
 */
package com.velvinor.hotspot.ui.screens.usage

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.velvinor.hotspot.usage.AppCatalog
import com.velvinor.hotspot.usage.LiveSample

/** شريط رسم الشبكة الحية: خط أساس شفاف + خط تدفق لحظي + أيقونات ابرز قمم. */
internal class LiveGraphBoxContent(
    private val history: List<LiveSample>,
    private val height: Dp,
    private val muted: Color,
    private val peak: Long,
    private val brand: Color,
    private val upstream: Color,
    private val catalog: AppCatalog?,
) {

    /**
     * The BoxWithConstraints receiver supplies maxWidth, which sets the strip width in pixels.
     */
    @Composable
    fun BoxWithConstraintsScope.invoke() {
        val dens = LocalDensity.current
        val widthPx = with(dens) { maxWidth.toPx() }
        val heightPx = with(dens) { height.toPx() }

        // 60 columns leave 59 gaps, so colStep spans the width exactly; for example, a 590 px box
        // gives colStep 10 and puts the last column at x = 590.
        val slots = 60 - 1
        val colStep = widthPx / slots
        val visible = history.takeLast(60)
        // pad shifts short histories to the right: with 45 samples pad is 15 and the first sample
        // lands on slot 15, while with 60 or more samples pad is 0.
        val pad = 60 - visible.size
        // Lifting the baseline one pixel keeps its 1 px stroke inside the canvas height.
        val baseY = heightPx - 1f

        Canvas(modifier = Modifier.fillMaxWidth().height(height)) {
            // lastSlot is 60, so (lastSlot - 1) * colStep inside drawGraph is the right edge,
            // where the newest sample lands.
            drawGraph(muted, baseY, visible, peak, brand, upstream, colStep, 60, pad)
        }

        // ايقونات ابرز قمم ضمن الخط الحي
        if (visible.size >= 2 && peak > 0L) {
            spikeMarks(visible, pad).forEach { mark ->
                val bmp = rememberAppIcon(catalog, mark.uid)
                val cx = mark.slot * colStep
                val cyPx = yFor(baseY, peak, mark.value)
                Box(
                    modifier = Modifier
                        .offset {
                            // Moving back 11 dp centres the 22 dp badge on the spike. x is then
                            // clamped between 0 and width minus 26 dp, and that upper bound is
                            // floored at 0 so coerceIn never gets a maximum below its minimum on
                            // very narrow boxes.
                            val x = (cx - 11.dp.toPx()).toInt()
                                .coerceIn(0, (widthPx - 26.dp.toPx()).toInt().coerceAtLeast(0))
                            // Sets the badge 26 dp above the point, but never above the top edge.
                            val y = (cyPx - 26.dp.toPx()).toInt().coerceAtLeast(0)
                            IntOffset(x, y)
                        }
                        .size(22.dp)
                        .clip(RoundedCornerShape(6.dp))
                        .background(MaterialTheme.colorScheme.surface)
                        .padding(2.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    if (bmp != null) {
                        Image(
                            bitmap = bmp.asImageBitmap(),
                            contentDescription = null,
                            modifier = Modifier.size(18.dp),
                            contentScale = ContentScale.Fit,
                        )
                    } else {
                        // Without an app icon, a small brand-coloured dot marks the spike instead.
                        Box(Modifier.size(10.dp).clip(CircleShape).background(brand))
                    }
                }
            }
        }

        // This is the same condition as drawGraph's early return, so the message appears exactly
        // when no curve is drawn.
        if (visible.size < 2 || peak <= 0L) {
            Text(
                text = "لا حركة على الشبكة الآن",
                modifier = Modifier.align(Alignment.Center),
                color = muted,
                fontSize = 12.sp,
            )
        }
    }

    private fun DrawScope.drawGraph(
        muted: Color,
        baseY: Float,
        visible: List<LiveSample>,
        peak: Long,
        brand: Color,
        upstream: Color,
        colStep: Float,
        lastSlot: Int,
        pad: Int,
    ) {
        drawLine(
            color = muted.copy(alpha = 0.35f),
            start = Offset(0f, baseY),
            end = Offset(size.width, baseY),
            strokeWidth = 1f,
        )
        // The baseline is drawn before this check, so an idle strip still shows its axis.
        if (visible.size < 2 || peak <= 0L) return

        fun pathOf(selector: (LiveSample) -> Long): Path {
            val path = Path()
            visible.forEachIndexed { i, s ->
                val x = (pad + i) * colStep
                val y = yFor(baseY, peak, selector(s))
                // The first sample starts the subpath and each later sample extends it, giving one
                // polyline.
                if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
            }
            return path
        }

        val topPath = pathOf { it.totalPerSecond }
        // Closes the area under the total line: down from the newest point to the baseline at the
        // right edge, back along the baseline to the first sample's x, then up again.
        val fillPath = Path().apply {
            addPath(topPath)
            lineTo((lastSlot - 1) * colStep, baseY)
            lineTo(pad * colStep, baseY)
            close()
        }
        drawPath(path = fillPath, color = brand.copy(alpha = 0.16f))
        drawPath(
            path = pathOf { it.downloadPerSecond },
            color = upstream,
            style = Stroke(width = 1.5f, cap = StrokeCap.Round),
        )
        // Stroking the total last keeps it above both the fill and the download line.
        drawPath(path = topPath, color = brand, style = Stroke(width = 2.5f, cap = StrokeCap.Round))
        drawCircle(
            color = brand, radius = 4f,
            center = Offset((lastSlot - 1) * colStep, yFor(baseY, peak, visible.last().totalPerSecond)),
        )
    }

    /**
     * Maps 0 to baseY and peak to 26 px from the top; for example, with baseY 119, half the peak
     * gives 119 - 93 * 0.5 = 72.5.
     */
    private fun yFor(baseY: Float, peak: Long, value: Long): Float =
        baseY - ((baseY - 26f) * (value.toFloat() / peak))
}
