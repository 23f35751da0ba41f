package com.velvinor.hotspot.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import kotlinx.coroutines.delay

/**
 * Starts 400 ms after the shock and settles at 2040 ms.
 */
internal suspend fun animateTitle(title: Animatable<Float, AnimationVector1D>) {
    delay(1480)
    title.animateTo(1f, tween(560, easing = EaseOutExpo))
}
