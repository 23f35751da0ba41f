package com.velvinor.hotspot.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring

/** Raises the document first, then springs the stamp in. */
internal suspend fun animateBankStamp(rise: Animatable<Float, AnimationVector1D>, stamp: Animatable<Float, AnimationVector1D>) {
    rise.animateTo(1f, spring(dampingRatio = 0.75f, stiffness = 220f))
    // Runs only after rise settles because animateTo suspends; the lower damping ratio gives a
    // visible bounce.
    stamp.animateTo(1f, spring(dampingRatio = 0.45f, stiffness = 500f))
}
