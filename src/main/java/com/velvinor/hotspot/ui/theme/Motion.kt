/*
 * Holds shared animation durations in milliseconds and cubic-Bézier easing curves; the press-scale
 * node uses FAST and EaseOut for its 0.93 dip.
 */
package com.velvinor.hotspot.ui.theme

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.Easing

/** Animation durations (ms) and easing curves. */
object Motion {
    const val FAST = 100
    const val QUICK = 150
    const val BASE = 200
    const val SLOW = 300
    const val SCREEN = 420
    const val DRAW = 500
    const val ENTER = 520
    const val COUNT_UP = 1100
    const val STAGGER = 70

    /**
     * Its control points rise steeply, so the motion covers most of its distance early.
     */
    val EaseOut: Easing = CubicBezierEasing(0.16f, 1f, 0.3f, 1f)
    val EaseIn: Easing = CubicBezierEasing(0.7f, 0f, 0.84f, 0f)
    val Standard: Easing = CubicBezierEasing(0.2f, 0f, 0f, 1f)
}
