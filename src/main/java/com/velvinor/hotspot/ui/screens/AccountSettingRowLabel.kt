/*
 * Captures a label and colour in a function object usable in any @Composable () -> Unit slot,
 * drawing them as one fixed-style Text.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp

private class AccountSettingRowLabel(
    private val label: String,
    private val labelColor: Color,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Start alignment follows layout direction, so in right-to-left layouts the label sits on
        // the right.
        Text(
            text = label,
            color = labelColor,
            fontSize = 20.sp,
            fontWeight = FontWeight.Medium,
            letterSpacing = 0.sp,
            textAlign = TextAlign.Start,
            lineHeight = 28.sp,
        )
    }
}
