/*
 * Shows the snapshot's remainingData as bold 24sp centered text in the deepBrand color, followed
 * by a fixed Arabic word.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp

@Composable
internal fun CurrentCardRemainingText(
    snapshot: CardsScreenSnapshot,
    deepBrand: Color,
) {
    // The template places remainingData first, then a space, then the fixed word, so the value is
    // never localized or reformatted here.
    Text(
        text = "${snapshot.remainingData} متبقي",
        color = deepBrand,
        fontSize = 24.sp,
        fontWeight = FontWeight.Bold,
        letterSpacing = 0.sp,
        textAlign = TextAlign.Center,
        lineHeight = 30.sp,
    )
}
