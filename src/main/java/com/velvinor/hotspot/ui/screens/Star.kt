/*
 * An immutable data class of five floats, compared by value and copyable.
 */
package com.velvinor.hotspot.ui.screens

internal data class Star(
    val angle: Float,
    val radius: Float,
    val size: Float,
    val bright: Float,
    val phase: Float,
)
