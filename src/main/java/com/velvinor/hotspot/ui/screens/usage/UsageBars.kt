/*
 * Renders usage buckets as a bar chart on a 170 dp Compose Canvas. Touches go to
 * detectUsageChartTouch, which is keyed on buckets and writes the same touched state that the
 * drawing code reads. Because touched.value is read inside the draw block, a change to it redraws
 * the chart. The chart is painted in order: grid, touched-slot highlight, bars, then baseline, so
 * the baseline lies over the bar bottoms.
 */
package com.velvinor.hotspot.ui.screens.usage

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp

import com.velvinor.hotspot.ui.theme.Ishaar
import com.velvinor.hotspot.usage.UsageBucket

/** The canvas-drawn usage bar chart. */
@Composable
internal fun UsageBars(
    buckets: List<UsageBucket>,
    touched: MutableState<Int?>,
    muted: Color,
    brand: Color,
    ceiling: Long,
    gridLines: Int,
    upstream: Color,
) {
    Canvas(
        modifier = Modifier
            .fillMaxWidth()
            .height(170.dp)
            .pointerInput(buckets) { detectUsageChartTouch(buckets, touched) },
    ) {
        // Leaves 4 px below the baseline, and all bar and grid heights scale against chartH rather
        // than the full height.
        val chartH = size.height - 4f

        // Muted reference grid lines.
        val dash = PathEffect.dashPathEffect(floatArrayOf(6f, 10f))
        // Lines fall at equal fractions of chartH: with gridLines = 4 they sit at 25, 50, 75 and
        // 100 percent, the last at y = 0, and none at the baseline.
        for (g in 1..gridLines) {
            val y = chartH - (g.toFloat() / gridLines) * chartH
            drawLine(
                color = muted.copy(alpha = 0.18f),
                start = Offset(0f, y),
                end = Offset(size.width, y),
                strokeWidth = 1f,
                pathEffect = dash,
            )
        }

        // Each bucket gets an equal-width slot, placed by its index in buckets.
        val slot = size.width / buckets.size
        // A bar fills 62 percent of its slot, clamped between 2 px and 30 dp, so a 40 px slot
        // gives a 24.8 px bar.
        val barW = (slot * 0.62f).coerceIn(2f, 30.dp.toPx())
        // The top corner radius follows bar width and is capped at 10 px, so a 13 px bar gets 5
        // px.
        val r = (barW / 2.6f).coerceAtMost(10f)
        val touchedIdx = touched.value

        // The touched slot gets a faint full-height backdrop, drawn before the bars so it sits
        // behind them.
        if (touchedIdx != null) {
            drawRoundRect(
                color = brand.copy(alpha = 0.10f),
                topLeft = Offset(touchedIdx * slot, 0f),
                size = Size(slot, size.height),
                cornerRadius = CornerRadius(6f, 6f),
            )
        }

        buckets.forEachIndexed { i, b ->
            if (b.totalBytes <= 0L) return@forEachIndexed
            // Height is total bytes as a share of ceiling, so 500 bytes against a ceiling of 1000
            // with chartH 166 gives 83 px.
            val h = (b.totalBytes.toFloat() / ceiling) * chartH
            // The 2 px minimum keeps very small nonzero buckets visible.
            val h2 = h.coerceAtLeast(2f)
            // Centres the bar inside its slot.
            val x = i * slot + (slot - barW) / 2f
            val y = chartH - h2
            // While any slot is touched, every other bar is faded.
            val dim = touchedIdx != null && touchedIdx != i

            // Clip each bar to a top-rounded shape, then fill upload + download.
            val shape = Path().apply {
                addRoundRect(
                    RoundRect(
                        rect = Rect(x, y, x + barW, chartH),
                        topLeft = CornerRadius(r, r),
                        topRight = CornerRadius(r, r),
                        bottomLeft = CornerRadius.Zero,
                        bottomRight = CornerRadius.Zero,
                    ),
                )
            }
            // Clipping makes both fills share the rounded top.
            clipPath(shape) {
                // Upload colour fills the whole bar.
                drawRect(
                    color = if (dim) upstream.copy(alpha = 0.22f) else upstream,
                    topLeft = Offset(x, y),
                    size = Size(barW, h2),
                )
                // Download fill anchored at the bottom of this bar.
                val dlH = (b.downloadBytes.toFloat() / b.totalBytes) * h2
                // The download band is the download share of h2, anchored at chartH, and the
                // upload colour shows above it. Faded bars use flat translucent brand instead of
                // the gradient.
                if (dim) {
                    drawRect(brand.copy(alpha = 0.30f), Offset(x, chartH - dlH), Size(barW, dlH))
                } else {
                    drawRect(
                        brush = Brush.verticalGradient(
                            listOf(Ishaar.Violet, Ishaar.Azure),
                            startY = chartH - dlH,
                            endY = chartH,
                        ),
                        topLeft = Offset(x, chartH - dlH),
                        size = Size(barW, dlH),
                    )
                }
            }
        }

        // Baseline.
        drawLine(
            color = muted.copy(alpha = 0.4f),
            start = Offset(0f, chartH),
            end = Offset(size.width, chartH),
            strokeWidth = 1.5f,
        )
    }
}
