/*
 * Renders a small semibold status label for an alert card row, picking one of two fixed strings
 * and a color from the active flag.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun AlertCardRowActiveLabel(
    active: Boolean,
    muted: Color
) {
    // Active labels use a fixed green, while inactive ones take the caller's muted color and
    // follow the surrounding palette.
    Text(
        text = if (active) "\u0646\u0634\u0637" else "\u0645\u0646\u062a\u0647\u064d",
        color = if (active) Color(0xFF0F7A51) else muted,
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp)
    )
}
