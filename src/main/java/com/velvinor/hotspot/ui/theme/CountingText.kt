package com.velvinor.hotspot.ui.theme

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import java.util.Locale

private val FIRST_NUMBER = Regex("""\d[\d,]*(\.\d+)?""")

/**
 * Animated counter for a displayed figure: the first number in [text] counts up from 0 to its
 * value, keeping the text's grouping, decimals and surrounding characters, and ends on [text]
 * exactly. Null stays null; text without a number is returned unchanged, and so is everything with
 * reduced motion.
 */
@Composable
fun countingText(text: String?): String? {
    val match = text?.takeUnless { LocalReducedMotion.current }?.let { FIRST_NUMBER.find(it) }
    val target = match?.value?.replace(",", "")?.toDoubleOrNull()
    val progress = remember(target) { Animatable(0f) }
    LaunchedEffect(target) { progress.animateTo(1f, tween(Motion.COUNT_UP, easing = Motion.EaseOut)) }
    if (match == null || target == null || progress.value >= 1f) return text
    val decimals = (match.groupValues[1].length - 1).coerceAtLeast(0)
    val pattern = if (',' in match.value) "%,.${decimals}f" else "%.${decimals}f"
    return text.replaceRange(match.range, pattern.format(Locale.US, target * progress.value))
}
