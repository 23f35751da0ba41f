package com.velvinor.hotspot.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import kotlinx.coroutines.delay

/**
 * The last track: it brings in the tagline and the status at 1840 ms and settles at 2300 ms,
 * before the splash's minimum time is up.
 */
internal suspend fun animateTagline(tagline: Animatable<Float, AnimationVector1D>) {
    delay(1840)
    tagline.animateTo(1f, tween(460))
}
