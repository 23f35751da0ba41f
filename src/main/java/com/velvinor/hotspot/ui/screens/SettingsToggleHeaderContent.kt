/*
 * Draws a two-line header, a bold title over a medium-weight subtitle, stacked in a full-width
 * column with both lines start-aligned. The class implements a composable function type, so an
 * instance can be passed anywhere a no-argument composable lambda is accepted, and it draws when
 * called.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The caller supplies both colors: deepBrand tints the title and muted tints the subtitle.
 */
private class SettingsToggleHeaderContent(
    private val title: String,
    private val deepBrand: androidx.compose.ui.graphics.Color,
    private val subtitle: String,
    private val muted: androidx.compose.ui.graphics.Color
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Column(
            modifier = Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                title, Modifier.fillMaxWidth(), deepBrand, 24.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.sp, lineHeight = 30.sp, textAlign = TextAlign.Start
            )
            // The 12dp gap separates the 30sp-line title from the 26sp-line subtitle.
            Spacer(modifier = Modifier.height(12.dp))
            Text(
                subtitle, Modifier.fillMaxWidth(), muted, 18.sp, fontWeight = FontWeight.Medium, letterSpacing = 0.sp, lineHeight = 26.sp, textAlign = TextAlign.Start
            )
        }
    }
}
