/*
 * Draws small trend charts of server metrics and formats bit rates as text. SeriesChart pulls one
 * value from each ServerPoint, drops nulls, shows the label with the latest value, and passes the
 * series to Spark. Spark scales the series against a fixed maximum or its own peak and paints a
 * filled line. bitsText works on its own.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velvinor.hotspot.data.model.ServerPoint
import java.util.Locale

@Composable
private fun Spark(list: List<Float>, max: Float?, color: Color) {
    // With no fixed maximum, the ceiling is the peak plus 15%, with the peak floored at 0.01 so an
    // all-zero series never divides by zero; a peak of 40 gives a ceiling of 46.
    val top = max ?: ((list.maxOrNull() ?: 1f).coerceAtLeast(0.01f) * 1.15f)
    Canvas(Modifier.fillMaxWidth().height(70.dp)) {
        // A line needs two points, and this check also keeps step from dividing by zero.
        if (list.size < 2) return@Canvas
        val step = size.width / (list.size - 1)
        val line = Path()
        val area = Path()
        list.forEachIndexed { i, v ->
            val x = i * step
            // Values above the ceiling or below zero are clipped to the chart edges, and y is
            // flipped so that full scale sits at the top.
            val y = (size.height - (v / top).coerceIn(0f, 1f) * size.height)
            // The fill path starts at the bottom-left corner so it can close along the baseline.
            if (i == 0) { line.moveTo(x, y); area.moveTo(x, size.height) } else line.lineTo(x, y)
            area.lineTo(x, y)
        }
        area.lineTo(size.width, size.height)
        area.close()
        drawPath(area, Brush.verticalGradient(listOf(color.copy(alpha = 0.28f), Color.Transparent)))
        drawPath(line, color, style = androidx.compose.ui.graphics.drawscope.Stroke(
            width = 2.dp.toPx(), cap = androidx.compose.ui.graphics.StrokeCap.Round))
        drawLine(color.copy(alpha = 0.15f), Offset(0f, size.height), Offset(size.width, size.height), 1f)
    }
}

@Composable
private fun SeriesChart(label: String, points: List<ServerPoint>, max: Float? = 100f, pick: (ServerPoint) -> Float?) {
    val vals = points.mapNotNull(pick)
    // When fewer than two values are non-null, the whole row is skipped, not only the chart.
    if (vals.size < 2) return
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f), fontSize = 12.5.sp, fontWeight = FontWeight.Bold)
        // Series without a fixed maximum show two decimals, and bounded series are rounded to
        // whole numbers.
        Text(String.format(Locale.US, if (max == null) "%.2f" else "%.0f", vals.last()),
            fontSize = 12.5.sp, fontWeight = FontWeight.Black,
            color = gaugeTone(if (max == null) null else vals.last().toDouble()))
    }
    Spark(vals, max, if (max == null) SevNotice else
        gaugeTone(vals.last().toDouble()))
}

// The result is wrapped in left-to-right isolate marks so it renders correctly inside RTL text.
fun bitsText(bps: Double?): String {
    if (bps == null) return "—"
    // For example, 2,400,000 bps becomes 2.4 with the unit Mbps.
    val (v, u) = when {
        bps >= 1e9 -> (bps / 1e9) to "Gbps"
        bps >= 1e6 -> (bps / 1e6) to "Mbps"
        bps >= 1e3 -> (bps / 1e3) to "Kbps"
        else -> bps to "bps"
    }
    // Scaled values of 100 or more drop the decimal, so 150,000 bps reads as 150 Kbps.
    return "\u2066" + String.format(Locale.US, if (v >= 100) "%.0f" else "%.1f", v) + " $u\u2069"
}
