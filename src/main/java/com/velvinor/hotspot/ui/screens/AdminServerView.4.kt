/*
 * Provides Compose building blocks for an admin server screen: a pulsing live marker, a tinted
 * stat tile, a two-series line chart and a compact duration label. The composables hold no state
 * except LiveDot's own infinite animation, and callers supply all data and colors. DualSpark draws
 * both series against one shared maximum so their heights can be compared directly.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Pulsing red dot marking live data.
@Composable
private fun LiveDot() {
    val inf = rememberInfiniteTransition(label = "dot")
    // Alpha runs from 0.3 to 1 over 700 ms, then reverses, so one full pulse takes 1.4 s.
    val a by inf.animateFloat(0.3f, 1f, infiniteRepeatable(tween(700), RepeatMode.Reverse), label = "a")
    Box(Modifier.size(9.dp).graphicsLayer { alpha = a }.clip(CircleShape).background(SevCritical))
}

/**
 * The tile background is the accent color at 10% alpha, and the label is dimmed to 60% onSurface.
 * Setting small shrinks the value from 22sp to 14sp, and maxLines of 1 makes long text truncate
 * instead of growing the tile.
 */
@Composable
private fun BigNumber(label: String, value: String, accent: Color, modifier: Modifier, small: Boolean = false) {
    Column(modifier.clip(RoundedCornerShape(16.dp)).background(accent.copy(alpha = 0.10f))
        .padding(horizontal = 12.dp, vertical = 10.dp), verticalArrangement = Arrangement.Top) {
        Text(label, fontSize = 11.5.sp, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f), maxLines = 1)
        Text(value, fontSize = if (small) 14.sp else 22.sp, fontWeight = FontWeight.Black, color = accent, maxLines = 1)
    }
}

// Two sparklines sharing one scale, right-aligned; only the first series gets a gradient fill.
@Composable
private fun DualSpark(data: List<Float>, download: List<Float>, upColor: Color, downColor: Color) {
    // The shared ceiling is the largest value across both series, at least 1, plus 15% headroom.
    // For example, a peak of 40 gives 46, so the peak sits at about 87% of the height, and empty
    // lists give 1.15.
    val mx = maxOf(1f, (data + download).maxOrNull() ?: 1f) * 1.15f
    Canvas(modifier = Modifier.fillMaxWidth().height(90.dp)) {
        fun line(series: List<Float>, color: Color, fill: Boolean) {
            // A single point cannot form a line, and this check also keeps the dx divisor above
            // zero.
            if (series.size < 2) return
            val dx = size.width / (series.size - 1)
            val path = Path(); val fillPath = Path()
            // x counts back from the right edge, so the last sample lands at width and index 0 at
            // 0, and each series spans the full width.
            series.forEachIndexed { i, v ->
                val x = size.width - (series.size - 1 - i) * dx
                // Values are clamped to the range 0 to mx, and y is inverted because canvas y
                // grows downward.
                val y = size.height - (v / mx).coerceIn(0f, 1f) * size.height
                if (i == 0) { path.moveTo(x, y); fillPath.moveTo(x, size.height) } else path.lineTo(x, y)
                fillPath.lineTo(x, y)
            }
            fillPath.lineTo(size.width, size.height); fillPath.close()
            if (fill) drawPath(fillPath, Brush.verticalGradient(listOf(color.copy(alpha = 0.25f), Color.Transparent)))
            drawPath(path, color, style = Stroke(width = 2.dp.toPx(), cap = StrokeCap.Round))
        }
        // The first series is drawn first, so the second line paints over its gradient.
        line(data, upColor, true)
        line(download, downColor, false)
    }
}

/**
 * Values of 120 or more show whole minutes by integer division, so 150 shows 2. Values from 60 to
 * 119 use the single-minute word, 3 to 10 use one seconds form, and everything else, including 0,
 * 11 to 59 and negatives, uses the other.
 */
private fun durationShort(s: Int): String = when {
    s >= 120 -> "${s / 60} دقائق"
    s >= 60 -> "دقيقة"
    s in 3..10 -> "$s ثوانٍ"
    else -> "$s ثانية"
}
