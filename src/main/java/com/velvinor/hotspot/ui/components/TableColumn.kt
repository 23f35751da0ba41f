package com.velvinor.hotspot.ui.components

/** Column header with its weight and numeric flag. */
data class TableColumn(val title: String, val weight: Float = 1f, val numeric: Boolean = false)
