package com.velvinor.hotspot.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import kotlinx.coroutines.delay

/**
 * Sweeps the tablet 280 ms after the shock starts and runs linearly for 1000 ms, ending at 2360 ms.
 */
internal suspend fun animateShine(shine: Animatable<Float, AnimationVector1D>) {
    delay(1360)
    shine.animateTo(1f, tween(1000, easing = LinearEasing))
}
