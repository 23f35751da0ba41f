/*
 * Waits 1080 ms, then tweens the shock value to 1 over 1100 ms.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import kotlinx.coroutines.delay

internal suspend fun animateShock(shock: Animatable<Float, AnimationVector1D>) {
    delay(1080)
    // Ends at 2180 ms, 400 ms before the ring.
    shock.animateTo(1f, tween(1100, easing = EaseOutExpo))
}
