package com.velvinor.hotspot.ui.components

import androidx.compose.ui.graphics.Color

/** One table cell: value, optional sub-line, optional colour and bold flag. */
data class TableCell(
    val text: String,
    val sub: String? = null,
    val color: Color? = null,
    val bold: Boolean = false,
)
