/*
 * Draws a chip's centered bold label inside a Row in the brand color.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.AlertChipRowLabel(
    value: String,
    suffix: String,
    brand: Color
) {
    // Value and suffix are joined with no separator, so "50" and "%" give "50%", and an empty
    // suffix leaves just the value.
    Text(
        text = "$value$suffix",
        fontSize = 13.sp,
        fontWeight = FontWeight.Bold,
        color = brand,
        textAlign = TextAlign.Center,
        letterSpacing = 0.sp
    )
}
