package com.velvinor.hotspot.ui.theme

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.graphicsLayer

/**
 * Entrance of a list item: it fades in and rises a little, [index] staggers after the items
 * before it. With reduced motion it is simply there.
 */
fun Modifier.appear(index: Int = 0): Modifier = composed {
    val reduced = LocalReducedMotion.current
    val progress = remember { Animatable(if (reduced) 1f else 0f) }
    LaunchedEffect(Unit) {
        if (!reduced) {
            progress.animateTo(1f, tween(Motion.ENTER, delayMillis = index.coerceIn(0, 12) * Motion.STAGGER, easing = Motion.EaseOut))
        }
    }
    graphicsLayer {
        alpha = progress.value
        translationY = (1f - progress.value) * 24f
    }
}
