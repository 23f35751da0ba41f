/*
 * Renders one block of banner text with a message and color fixed at construction, stretched to
 * full width with fixed padding.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class AdminBannerText(
    private val message: String,
    private val color: Color
) {
    @Composable
    operator fun invoke() {
        // Because of fillMaxWidth and TextAlign.Start, the text begins at the start edge of the
        // layout direction whatever its length, which is the right side under a right-to-left
        // layout.
        Text(
            text = message,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 14.dp, vertical = 10.dp),
            color = color,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Start
        )
    }
}
