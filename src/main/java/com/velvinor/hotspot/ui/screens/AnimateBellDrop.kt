/*
 * Waits 950 ms, then springs the bell-drop value toward 1.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import kotlinx.coroutines.delay

internal suspend fun animateBellDrop(bellDrop: Animatable<Float, AnimationVector1D>) {
    delay(950)
    // A damping ratio below 1 lets the spring overshoot and bounce, so the end time is not fixed.
    bellDrop.animateTo(1f, spring(dampingRatio = 0.4f, stiffness = 400f))
}
