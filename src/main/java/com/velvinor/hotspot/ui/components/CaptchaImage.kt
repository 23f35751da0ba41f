/*
 * Draws a subscription challenge's CAPTCHA on a full-width canvas that is 64 dp tall. Stroke and
 * glyph positions are fractions of the canvas, scaled by its width and height when drawn. Noise
 * uses Compose drawing, while glyphs go through the native Android canvas so each can be rotated
 * on its own. A null challenge leaves only the background.
 */
package com.velvinor.hotspot.ui.components

import android.graphics.Paint
import android.graphics.Typeface
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.dp
import com.velvinor.hotspot.data.model.SubscriptionChallenge

/**
 * Renders the CAPTCHA as a Canvas: a layer of noise strokes (themed with the
 * app's colours) is drawn first, then each glyph at its own position, size
 * and rotation.
 */
@Composable
fun CaptchaImage(challenge: SubscriptionChallenge?, modifier: Modifier = Modifier) {
    val bg = MaterialTheme.colorScheme.surfaceVariant
    // Converted to an ARGB int because android.graphics.Paint takes an int colour.
    val textColor = MaterialTheme.colorScheme.onSurface.toArgb()
    val noiseColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.35f)

    Canvas(modifier = modifier.fillMaxWidth().height(64.dp)) {
        drawRect(bg)
        val w = size.width
        val h = size.height

        // --- noise strokes ---
        challenge?.noise?.forEach { stroke ->
            val path = Path().apply {
                // Fractions map to pixels; for example, x1 = 0.25 on a 400 px wide canvas starts
                // at 100 px.
                moveTo(stroke.x1 * w, stroke.y1 * h)
                quadraticTo(stroke.cx * w, stroke.cy * h, stroke.x2 * w, stroke.y2 * h)
            }
            drawPath(
                path = path,
                color = noiseColor,
                style = Stroke(width = 2.dp.toPx())
            )
        }

        // --- glyphs ---
        val canvas = drawContext.canvas.nativeCanvas
        val paint = Paint().apply {
            isAntiAlias = true
            color = textColor
            textAlign = Paint.Align.CENTER
            typeface = Typeface.DEFAULT_BOLD
        }
        challenge?.glyphs?.forEach { g ->
            val px = g.x * w
            val py = g.y * h
            // At size 1.0 the text is 55% of the height, about 35 dp of the 64 dp row.
            paint.textSize = h * 0.55f * g.size
            val save = canvas.save()
            // Rotates in degrees about the glyph's own anchor.
            canvas.rotate(g.rotation, px, py)
            val fm = paint.fontMetrics
            // Centre the glyph vertically on its anchor point
            val baseline = py - (fm.ascent + fm.descent) / 2f
            canvas.drawText(g.char, px, baseline, paint)
            // Undoes this glyph's rotation so it does not add to the next glyph's rotation.
            canvas.restoreToCount(save)
        }
    }
}
