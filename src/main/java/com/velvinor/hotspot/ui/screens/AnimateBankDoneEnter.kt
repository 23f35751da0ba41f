package com.velvinor.hotspot.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import kotlinx.coroutines.delay

/**
 * Waits 500 ms, then animates the done screen's enter progress to 1f
 * with a 600 ms tween using bankEase.
 */
suspend fun animateBankDoneEnter(enter: Animatable<Float, AnimationVector1D>) {
    // From the call to full progress takes about 1100 ms: a 500 ms wait plus the 600 ms tween.
    delay(500L)
    enter.animateTo(
        targetValue = 1f,
        animationSpec = tween(durationMillis = 600, delayMillis = 0, easing = bankEase)
    )
}
