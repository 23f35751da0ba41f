/*
 * Shows a network name verbatim as centered, medium-weight text in the caller's muted color, with
 * a 24sp line height that keeps wrapped lines of the 16sp text evenly spaced.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp

@Composable
internal fun AutoLinkingNetworkLabelText(
    networkName: String,
    muted: Color
) {
    Text(
        text = networkName,
        fontSize = 16.sp,
        fontWeight = FontWeight.Medium,
        color = muted,
        textAlign = TextAlign.Center,
        letterSpacing = 0.sp,
        lineHeight = 24.sp
    )
}
