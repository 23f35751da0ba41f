/*
 * Starts every splash animation at once, each in its own child coroutine of the receiver scope.
 * All of them are cancelled when that scope is cancelled. The function returns at once and does
 * not wait for them. The stagger comes from the delays inside the per-element helpers, not from
 * the call order. Each Animatable moves from whatever value it currently holds.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.EaseOutQuart
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.keyframes
import androidx.compose.animation.core.tween
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun CoroutineScope.startSplashAnimations(
    bang: Animatable<Float, AnimationVector1D>,
    sky: Animatable<Float, AnimationVector1D>,
    gather: Animatable<Float, AnimationVector1D>,
    flip: Animatable<Float, AnimationVector1D>,
    arcOuter: Animatable<Float, AnimationVector1D>,
    arcInner: Animatable<Float, AnimationVector1D>,
    bellDrop: Animatable<Float, AnimationVector1D>,
    ring: Animatable<Float, AnimationVector1D>,
    shock: Animatable<Float, AnimationVector1D>,
    shine: Animatable<Float, AnimationVector1D>,
    title: Animatable<Float, AnimationVector1D>,
    tagline: Animatable<Float, AnimationVector1D>,
) {
    launch {
        // The keyframes pulse bang up to 0.18 at 110 ms and to 0.11 at 400 ms. It drops back to 0
        // between the two pulses and at 680 ms, rather than easing steadily toward the target.
        bang.animateTo(1f, keyframes {
            durationMillis = 680
            0f at 0 using LinearEasing
            0.18f at 110 using LinearEasing
            0f at 250 using LinearEasing
            0.11f at 400 using LinearEasing
            0f at 680
        })
    }
    // These three start immediately and share an easing, so the 420 ms flip finishes first.
    launch { sky.animateTo(1f, tween(900, easing = EaseOutQuart)) }
    launch { gather.animateTo(1f, tween(880, easing = EaseOutQuart)) }
    launch { flip.animateTo(1f, tween(420, easing = EaseOutQuart)) }
    // Each helper delays internally, so these launches must stay concurrent.
    launch { animateArcOuter(arcOuter) }
    launch { animateArcInner(arcInner) }
    launch { animateBellDrop(bellDrop) }
    launch { animateRing(ring) }
    launch { animateShock(shock) }
    launch { animateShine(shine) }
    launch { animateTitle(title) }
    launch { animateTagline(tagline) }
}
