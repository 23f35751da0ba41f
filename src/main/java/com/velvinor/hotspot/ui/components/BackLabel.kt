/*
 * Renders fixed Arabic text in the brand color as a RowScope content lambda for row-scoped slots
 * like button content.
 */
package com.velvinor.hotspot.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private class BackLabel(
    private val brand: Color
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        Text("رجوع", color = brand)
    }
}
