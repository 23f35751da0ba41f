/*
 * Supplies a small fixed-text badge label as a composable lambda with no receiver, so any
 * composable slot can take it.
 */
package com.velvinor.hotspot.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

object PromoBannerPanelLabels {
    /**
     * The text is fixed white and extra bold at 11sp, with 11dp horizontal and 4dp vertical
     * padding around it.
     */
    internal val adBadgeLabel: @Composable () -> Unit = {
        Text(
            "\u0625\u0639\u0644\u0627\u0646",
            modifier = Modifier.padding(horizontal = 11.dp, vertical = 4.dp),
            color = Color(0xFFFFFFFF),
            fontSize = 11.sp,
            fontWeight = FontWeight.ExtraBold
        )
    }
}
