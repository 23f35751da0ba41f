/*
 * Shows a package name as a centered, extra-bold line whose color shows whether it renews: the
 * given accent when `renewable` is true, otherwise the theme's onSurface at 45% alpha.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.velvinor.hotspot.data.model.SubscriptionPackage

@Composable internal fun SubscriptionPackageName(
    item: SubscriptionPackage,
    accent: Color
) {
    // The faded color comes from `MaterialTheme`, so it follows the enclosing theme, while the
    // accent depends only on the caller.
    Text(
        item.name,
        modifier = Modifier.fillMaxWidth().padding(vertical = 7.dp),
        color = if (item.renewable) accent
        else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.45f),
        fontSize = 15.sp,
        fontWeight = FontWeight.ExtraBold,
        textAlign = TextAlign.Center
    )
}
