/*
 * Fills a row-scoped slot with a 30dp SupportHeadsetGlyph followed by a fixed Arabic label, both
 * drawn in the brand color given at construction. The two pieces sit in their own Row, so this
 * code sets their layout rather than the caller's RowScope.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class TemporaryConnectionErrorButtonContent(
    private val brand: androidx.compose.ui.graphics.Color
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        // Vertical centering lines up the 30dp glyph with the label, whose line height is 28sp.
        Row(
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            SupportHeadsetGlyph(
                color = brand,
                modifier = Modifier.size(30.dp)
            )
            // Keeps a 12dp gap between glyph and label. In a right-to-left layout the glyph still
            // comes first, which places it on the right.
            Spacer(modifier = Modifier.width(12.dp))
            Text(
                text = "المساعدة",
                color = brand,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 0.sp,
                lineHeight = 28.sp,
                textAlign = TextAlign.Center
            )
        }
    }
}
