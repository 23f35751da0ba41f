/*
 * Renders fixed bold Arabic text in brand color as a RowScope content lambda; the unused scope
 * leaves placement to the caller's Row.
 */
package com.velvinor.hotspot.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

private class DirectChargeLabel(
    private val brand: Color
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        Text("اشحن مباشرة", color = brand, fontWeight = FontWeight.Bold)
    }
}
