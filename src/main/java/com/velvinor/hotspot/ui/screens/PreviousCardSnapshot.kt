/*
 * Holds a previous card's size and status as display strings.
 */
package com.velvinor.hotspot.ui.screens

internal data class PreviousCardSnapshot(
    val size: String,
    val status: String,
)
