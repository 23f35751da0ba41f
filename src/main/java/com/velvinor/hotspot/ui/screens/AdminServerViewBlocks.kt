/*
 * Small private building blocks for a server status screen: a function that paints an arc gauge
 * into a given DrawScope, a rounded titled card that hosts arbitrary composable content, and
 * label/value rows sized to sit inside those cards.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Draws the background track, then the animated progress arc over the same 270° sweep.
internal fun ringCanvas(bg: Color, fillColor: Color, fraction: Animatable<Float, AnimationVector1D>, scope: DrawScope) {
    // Converts the 8dp stroke to pixels using the scope's own density, so both arcs share one
    // width.
    val stroke = scope.run { 8.dp.toPx() }
    // Starting at 135° (lower left, clockwise from three o'clock) and sweeping 270° ends at 45°,
    // leaving a 90° gap at the bottom.
    scope.drawArc(bg,        startAngle = 135f, sweepAngle = 270f,             useCenter = false, style = Stroke(width = stroke, cap = StrokeCap.Round))
    // Fraction 0.5 sweeps 135°, half the track; values outside 0..1 run short of or past the
    // track.
    scope.drawArc(fillColor, startAngle = 135f, sweepAngle = 270f * fraction.value, useCenter = false, style = Stroke(width = stroke, cap = StrokeCap.Round))
}

@Composable
internal fun SrvCard(title: String, content: @Composable () -> Unit) {
    // Clipping comes before background so the fill takes the rounded corners; the outer padding
    // spaces stacked cards, the inner padding insets content.
    Column(Modifier.padding(bottom = 12.dp).fillMaxWidth().clip(RoundedCornerShape(20.dp))
        .background(MaterialTheme.colorScheme.surface).border(1.dp, MaterialTheme.colorScheme.outlineVariant, RoundedCornerShape(20.dp)).padding(16.dp)) {
        Text(title, fontWeight = FontWeight.Black, fontSize = 15.sp)
        Spacer(Modifier.height(8.dp)); content()
    }
}

@Composable
internal fun KV(k: String, v: String, color: Color? = null) {
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(k, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f), fontSize = 13.sp, modifier = Modifier.weight(1f))
        // With weights 1 and 1.4, the value gets about 58% of the width (1.4/2.4); a null color
        // falls back to onSurface.
        Text(v, color = color ?: MaterialTheme.colorScheme.onSurface, fontSize = 13.5.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.End, maxLines = 2, modifier = Modifier.weight(1.4f))
    }
}
