/*
 * Holds one donut chart slice: a label, numeric value and detail text.
 */
package com.velvinor.hotspot.ui.screens.owner

data class DonutSlice(
    val label: String,
    val value: Double,
    val detail: String
)
