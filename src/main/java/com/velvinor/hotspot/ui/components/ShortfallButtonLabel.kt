/*
 * Renders a RowScope label with fixed text around the shortfall from TopupGuideInfo, formatted by
 * money, then a 6dp gap and an arrow icon.
 */
package com.velvinor.hotspot.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowForward
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private class ShortfallButtonLabel(
    private val info: TopupGuideInfo
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        Text(
            "اشحن ${money(info.shortfall)} الآن",
            fontSize = 16.sp, fontWeight = FontWeight.Bold
        )
        Spacer(Modifier.width(6.dp))
        // AutoMirrored flips the arrow in right-to-left layouts so it follows the reading
        // direction; the null description keeps it out of accessibility announcements, leaving the
        // text to carry the meaning.
        Icon(Icons.AutoMirrored.Rounded.ArrowForward, null, modifier = Modifier.size(18.dp))
    }
}
