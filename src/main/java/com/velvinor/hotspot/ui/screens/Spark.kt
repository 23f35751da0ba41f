/*
 * Groups the angle, distance, size, delay, color and speed of one spark.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.ui.graphics.Color

internal data class Spark(
    val angle: Float,
    val distance: Float,
    val size: Float,
    val delay: Float,
    val color: Color,
    val speed: Float,
)
