/*
 * Renders the snapshot's totalData string as centered, medium-weight 20sp text in the caller's
 * muted color.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp

@Composable
internal fun CardRemainingPanelTotalText(
    snapshot: CardDetailsSnapshot,
    muted: Color,
) {
    // Zero letter spacing and a 28sp line height are set explicitly here, so they replace any
    // values the surrounding text style would supply.
    Text(
        text = snapshot.totalData,
        color = muted,
        fontSize = 20.sp,
        fontWeight = FontWeight.Medium,
        letterSpacing = 0.sp,
        textAlign = TextAlign.Center,
        lineHeight = 28.sp,
    )
}
