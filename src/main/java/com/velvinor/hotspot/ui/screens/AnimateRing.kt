/*
 * Starts the ring 1080 ms after launch and sweeps it to 1 at constant speed.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import kotlinx.coroutines.delay

internal suspend fun animateRing(ring: Animatable<Float, AnimationVector1D>) {
    delay(1080)
    // The shock starts at the same 1080 ms; this 1500 ms linear tween ends at 2580 ms.
    ring.animateTo(1f, tween(1500, easing = LinearEasing))
}
