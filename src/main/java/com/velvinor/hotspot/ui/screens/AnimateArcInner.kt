/*
 * Waits 820 ms, then tweens the inner arc value to 1 over 480 ms.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import kotlinx.coroutines.delay

internal suspend fun animateArcInner(arcInner: Animatable<Float, AnimationVector1D>) {
    // Finishes 1300 ms after launch, 80 ms after the outer arc.
    delay(820)
    arcInner.animateTo(1f, tween(480, easing = EaseOutBack))
}
