/*
 * Waits 700 ms, then tweens the outer arc value to 1 over 520 ms.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import kotlinx.coroutines.delay

internal suspend fun animateArcOuter(arcOuter: Animatable<Float, AnimationVector1D>) {
    // Cancelling the scope during this delay skips the tween; otherwise it ends at 1220 ms.
    delay(700)
    arcOuter.animateTo(1f, tween(520, easing = EaseOutBack))
}
