/*
 * Draws a flat, single-colour mark on a Canvas from two stroked arcs, one filled symmetric outline
 * and two dots. Every coordinate is a fraction of the canvas width or height, so the mark scales
 * with its modifier size and stretches on a non-square canvas.
 */
package com.velvinor.hotspot.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke

@Composable
fun IshaarMark(
    color: Color,
    modifier: Modifier = Modifier
) {
    Canvas(modifier = modifier) {
        val w = size.width
        val h = size.height
        // The stroke is 9.5% of the width, so a 48 px canvas gives about 4.6 px.
        val stroke = w * 0.095f

        // Compose measures angles clockwise from three o'clock, so 205° plus half of 130° gives
        // 270°, and the arc is centred straight up.
        drawArc(
            color = color,
            startAngle = 205f,
            sweepAngle = 130f,
            useCenter = false,
            topLeft = Offset(w * 0.07f, h * 0.02f),
            size = Size(w * 0.86f, h * 0.50f),
            style = Stroke(width = stroke, cap = StrokeCap.Round)
        )

        // The inner arc is also centred on 270° (210 + 60). Its bounds end at 0.52h, the same
        // bottom edge as the outer arc.
        drawArc(
            color = color,
            startAngle = 210f,
            sweepAngle = 120f,
            useCenter = false,
            topLeft = Offset(w * 0.23f, h * 0.20f),
            size = Size(w * 0.54f, h * 0.32f),
            style = Stroke(width = stroke, cap = StrokeCap.Round)
        )

        val topY = h * 0.44f
        val shoulderY = h * 0.56f
        val feetY = h * 0.84f
        val leftX = w * 0.29f
        val rightX = w * 0.71f
        val centerX = w * 0.50f

        // The control points mirror each other about centerX (0.35/0.65 and 0.29/0.71), so the
        // outline is left-right symmetric and runs from topY down to the flared base at feetY.
        val body = Path().apply {
            moveTo(centerX, topY)
            cubicTo(
                w * 0.35f,
                topY,
                w * 0.29f,
                shoulderY,
                leftX,
                h * 0.68f
            )
            lineTo(leftX, h * 0.76f)
            lineTo(w * 0.22f, feetY)
            lineTo(w * 0.78f, feetY)
            lineTo(rightX, h * 0.76f)
            lineTo(rightX, h * 0.68f)
            cubicTo(
                rightX,
                shoulderY,
                w * 0.65f,
                topY,
                centerX,
                topY
            )
            close()
        }

        // drawPath fills by default, so the closed outline becomes a solid shape.
        drawPath(path = body, color = color)

        // The dot sits at 0.43h, just above the outline's top point at 0.44h.
        drawCircle(
            color = color,
            radius = w * 0.040f,
            center = Offset(centerX, h * 0.43f)
        )

        // The bottom of this dot lies at 0.91h + 0.065w, which is 0.975 of the side on a square
        // canvas.
        drawCircle(
            color = color,
            radius = w * 0.065f,
            center = Offset(centerX, h * 0.91f)
        )
    }
}
