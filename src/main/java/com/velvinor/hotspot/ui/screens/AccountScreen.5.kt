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

// Custom vector glyphs (drawn on Canvas)
// ─────────────────────────────────────────────────────────────

@Composable
internal fun DeviceGlyph(c: Color, modifier: Modifier = Modifier) {
    Canvas(modifier) {
        val w = size.width; val h = size.height
        // The stroke width is fixed in dp while every coordinate is a fraction of the canvas, so a
        // larger glyph keeps the same line weight.
        val s = 2.4f.dp.toPx()
        // display panel
        drawRoundRect(c,
            topLeft = Offset(w * 0.30f, h * 0.12f),
            size = Size(w * 0.40f, h * 0.76f),
            cornerRadius = CornerRadius(w * 0.06f, w * 0.06f),
            style = Stroke(s, cap = StrokeCap.Round))
        // home button
        drawCircle(c, radius = w * 0.025f, center = Offset(w * 0.5f, h * 0.78f))
    }
}

@Composable
private fun AppearanceGlyph(c: Color, modifier: Modifier = Modifier) {
    Canvas(modifier) {
        val w = size.width; val h = size.height
        val s = 2.4f.dp.toPx()
        // half moon / contrast circle
        drawCircle(c, radius = w * 0.34f, center = Offset(w * 0.5f, h * 0.5f), style = Stroke(s))
        // Angles run clockwise from three o'clock, so sweeping 180° from 90° fills the left half.
        // The arc's bounds match the outline circle: 0.5 − 0.34 = 0.16 and 2 × 0.34 = 0.68, which
        // line up exactly when the canvas is square.
        drawArc(c, startAngle = 90f, sweepAngle = 180f, useCenter = true,
            topLeft = Offset(w * 0.16f, h * 0.16f),
            size = Size(w * 0.68f, h * 0.68f))
    }
}

@Composable
internal fun SupportGlyph(c: Color, modifier: Modifier = Modifier) {
    Canvas(modifier) {
        val w = size.width; val h = size.height
        val s = 2.4f.dp.toPx()
        // headset band
        drawArc(c, startAngle = 205f, sweepAngle = 130f, useCenter = false,
            topLeft = Offset(w * 0.18f, h * 0.16f),
            size = Size(w * 0.64f, h * 0.58f),
            style = Stroke(s, cap = StrokeCap.Round))
        // earpieces
        drawLine(c, Offset(w * 0.22f, h * 0.50f), Offset(w * 0.22f, h * 0.68f),
            strokeWidth = s, cap = StrokeCap.Round)
        // This earpiece mirrors the one at 0.22 about the centre line.
        drawLine(c, Offset(w * 0.78f, h * 0.50f), Offset(w * 0.78f, h * 0.68f),
            strokeWidth = s, cap = StrokeCap.Round)
        // mic
        drawLine(c, Offset(w * 0.62f, h * 0.82f), Offset(w * 0.76f, h * 0.70f),
            strokeWidth = s, cap = StrokeCap.Round)
    }
}

@Composable
internal fun PrivacyGlyph(c: Color, modifier: Modifier = Modifier) {
    Canvas(modifier) {
        val w = size.width; val h = size.height
        val s = 2.4f.dp.toPx()
        val shield = Path().apply {
            moveTo(w * 0.5f, h * 0.1f)
            lineTo(w * 0.78f, h * 0.22f)
            lineTo(w * 0.78f, h * 0.48f)
            cubicTo(w * 0.78f, h * 0.7f, w * 0.64f, h * 0.84f, w * 0.5f, h * 0.92f)
            // This curve mirrors the previous one about x = 0.5 (0.78 ↔ 0.22, 0.64 ↔ 0.36), so
            // changes must be made to both.
            cubicTo(w * 0.36f, h * 0.84f, w * 0.22f, h * 0.7f, w * 0.22f, h * 0.48f)
            lineTo(w * 0.22f, h * 0.22f)
            close()
        }
        drawPath(shield, c, style = Stroke(s, cap = StrokeCap.Round))
        // The lock body is centred horizontally: 0.39 + 0.22 / 2 = 0.5.
        drawRoundRect(c, Offset(w * 0.39f, h * 0.45f), Size(w * 0.22f, h * 0.2f),
            CornerRadius(w * 0.03f, w * 0.03f), style = Stroke(s, cap = StrokeCap.Round))
        drawArc(c, startAngle = 200f, sweepAngle = 140f, useCenter = false,
            topLeft = Offset(w * 0.4f, h * 0.32f), size = Size(w * 0.2f, h * 0.22f),
            style = Stroke(s, cap = StrokeCap.Round))
    }
}

@Composable
internal fun LogoutGlyph(c: Color, modifier: Modifier = Modifier) {
    Canvas(modifier) {
        val w = size.width; val h = size.height
        val s = 2.5f.dp.toPx()
        // door frame
        drawRoundRect(c, Offset(w * 0.18f, h * 0.2f), Size(w * 0.38f, h * 0.6f),
            CornerRadius(w * 0.05f, w * 0.05f), style = Stroke(s, cap = StrokeCap.Round))
        // arrow
        val apex = Offset(w * 0.86f, h * 0.5f)
        // All three lines end at apex, so the barbs always meet the shaft tip. The shaft starts at
        // 0.52, inside the frame's right edge at 0.18 + 0.38 = 0.56.
        drawLine(c, Offset(w * 0.52f, h * 0.5f), apex, strokeWidth = s, cap = StrokeCap.Round)
        drawLine(c, Offset(w * 0.72f, h * 0.34f), apex, strokeWidth = s, cap = StrokeCap.Round)
        drawLine(c, Offset(w * 0.72f, h * 0.66f), apex, strokeWidth = s, cap = StrokeCap.Round)
    }
}
