/*
 * Renders a percentage ring gauge card for the admin server screen. The color comes from gaugeTone
 * on the raw pct, and an Animatable fraction drives the drawn arc.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Ring gauge animated to pct percent, with the percentage inside and value and label below.
@Composable
private fun Ring(value: String, pct: Double?, label: String, modifier: Modifier) {
    val sp = MaterialTheme.colorScheme
    val tone = gaugeTone(pct)
    // Starts at 0 and is remembered across recompositions, so the first display sweeps up from
    // empty.
    val anim = remember { Animatable(0f) }
    // Restarts whenever pct changes. For example, 73.6 gives 0.736, null gives 0, and 150 is
    // clamped to 1.
    LaunchedEffect(pct) { anim.animateTo(((pct ?: 0.0) / 100).toFloat().coerceIn(0f, 1f), tween(900, easing = FastOutSlowInEasing)) }
    val track = sp.onSurface.copy(alpha = 0.08f)
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(20.dp))
            .background(sp.surface)
            .border(1.dp, sp.outlineVariant, RoundedCornerShape(20.dp))
            .padding(horizontal = 6.dp, vertical = 14.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The canvas and the percentage text share this 78dp box, so the text sits centered inside
        // the ring.
        Box(Modifier.size(78.dp), contentAlignment = Alignment.Center) {
            Canvas(Modifier.size(78.dp)) { drawRingCanvas(track, tone, anim, this) }
            // Uses the unclamped pct and truncates it, so 73.6 shows "73%" and 150 shows "150%" on
            // a full ring. Null shows a dash.
            Text(if (pct == null) "—" else "${pct.toInt()}%", fontSize = 18.sp, fontWeight = FontWeight.Black, color = tone)
        }
        Text(value, fontSize = 13.5.sp, fontWeight = FontWeight.ExtraBold)
        // Caps long labels at two lines so cards in a row keep similar heights.
        Text(label, fontSize = 10.5.sp, color = sp.onSurface.copy(alpha = 0.55f), textAlign = TextAlign.Center, maxLines = 2)
    }
}
