package com.velvinor.hotspot.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

// Private canvas-drawn icon glyphs used on the account screen (back chevron, person,
// bell, home and card).

@Composable
internal fun AccountBackChevron(color: Color, modifier: Modifier = Modifier) {
    // Each point is a fraction of the canvas size, so glyphs scale with the modifier; a non-square
    // canvas stretches them, while the dp stroke width stays fixed.
    Canvas(modifier) {
        val strokeWidth = 3.dp.toPx(); val s = size.width; val h = size.height
        // Both strokes share the point (0.36, 0.50) and mirror about mid-height.
        drawLine(color, Offset(s * 0.64f, h * 0.22f), Offset(s * 0.36f, h * 0.50f), strokeWidth, cap = StrokeCap.Round)
        drawLine(color, Offset(s * 0.36f, h * 0.50f), Offset(s * 0.64f, h * 0.78f), strokeWidth, cap = StrokeCap.Round)
    }
}

@Composable
internal fun AccountPersonGlyph(color: Color, modifier: Modifier = Modifier) {
    Canvas(modifier) {
        val stroke = 2.4f.dp.toPx(); val w = size.width; val h = size.height
        drawCircle(color, w * 0.17f, Offset(w * 0.50f, h * 0.28f), style = Stroke(stroke))
        // Angles run clockwise from three o'clock, so 205° to 335° traces the top of the oval,
        // forming shoulders.
        drawArc(
            color, 205f, 130f, false,
            topLeft = Offset(w * 0.19f, h * 0.48f), size = Size(w * 0.62f, h * 0.48f),
            style = Stroke(stroke, cap = StrokeCap.Round)
        )
    }
}

@Composable
internal fun AccountBellGlyph(color: Color, modifier: Modifier = Modifier) {
    Canvas(modifier) {
        val stroke = 2.4f.dp.toPx(); val w = size.width; val h = size.height
        val bell = Path().apply {
            moveTo(w * 0.28f, h * 0.66f); lineTo(w * 0.72f, h * 0.66f)
            cubicTo(w * 0.66f, h * 0.55f, w * 0.66f, h * 0.42f, w * 0.64f, h * 0.34f)
            cubicTo(w * 0.60f, h * 0.20f, w * 0.40f, h * 0.20f, w * 0.36f, h * 0.34f)
            cubicTo(w * 0.34f, h * 0.42f, w * 0.34f, h * 0.55f, w * 0.28f, h * 0.66f)
        }
        drawPath(bell, color, style = Stroke(stroke, cap = StrokeCap.Round))
        // The rim spans 0.22 to 0.78, past the body's 0.28 to 0.72 base, so it overhangs both
        // sides.
        drawLine(color, Offset(w * 0.22f, h * 0.66f), Offset(w * 0.78f, h * 0.66f), stroke, cap = StrokeCap.Round)
        // 25° to 155° is the lower half of an oval centred at x 0.50 (0.40 + 0.20 / 2), hanging
        // below the rim.
        drawArc(
            color, 25f, 130f, false,
            topLeft = Offset(w * 0.40f, h * 0.64f), size = Size(w * 0.20f, h * 0.18f),
            style = Stroke(stroke, cap = StrokeCap.Round)
        )
    }
}

@Composable
internal fun AccountHomeGlyph(color: Color, modifier: Modifier = Modifier) {
    Canvas(modifier) {
        val stroke = 2.4f.dp.toPx(); val w = size.width; val h = size.height
        val roof = Path().apply {
            moveTo(w * 0.18f, h * 0.48f); lineTo(w * 0.50f, h * 0.20f); lineTo(w * 0.82f, h * 0.48f)
        }
        drawPath(roof, color, style = Stroke(stroke, cap = StrokeCap.Round))
        drawRoundRect(
            color, topLeft = Offset(w * 0.28f, h * 0.46f), size = Size(w * 0.44f, h * 0.38f),
            cornerRadius = CornerRadius(w * 0.06f), style = Stroke(stroke, cap = StrokeCap.Round)
        )
    }
}

@Composable
internal fun AccountCardGlyph(color: Color, modifier: Modifier = Modifier) {
    Canvas(modifier) {
        val stroke = 2.3f.dp.toPx(); val w = size.width; val h = size.height
        drawRoundRect(
            color, topLeft = Offset(w * 0.16f, h * 0.24f), size = Size(w * 0.68f, h * 0.52f),
            cornerRadius = CornerRadius(w * 0.08f), style = Stroke(stroke, cap = StrokeCap.Round)
        )
        // The stripe spans 0.16 to 0.84, the card's full width (0.16 + 0.68), meeting both edges.
        drawLine(color, Offset(w * 0.16f, h * 0.42f), Offset(w * 0.84f, h * 0.42f), stroke, cap = StrokeCap.Round)
        drawLine(color, Offset(w * 0.28f, h * 0.60f), Offset(w * 0.48f, h * 0.60f), stroke, cap = StrokeCap.Round)
    }
}
