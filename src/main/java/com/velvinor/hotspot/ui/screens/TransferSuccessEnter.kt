/*
 * Sets the entrance timing for a success mark; callers run it in a coroutine, which stays
 * suspended until the motion finishes.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import kotlinx.coroutines.delay

/**
 * يدخل الرمز بعد مهلة قصيرة بحركة إلى القيمة 1.
 */
internal suspend fun transferSuccessEnter(enter: Animatable<Float, AnimationVector1D>) {
    delay(500L)
    // With the 500 ms wait and the 600 ms tween, the call returns about 1.1 s after it starts.
    enter.animateTo(1f, tween(600, easing = BankEase))
}
