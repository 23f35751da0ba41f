/*
 * Supplies one fixed text label as a composable lambda for RowScope slots.
 */
package com.velvinor.hotspot.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object TopupGuideLabels {
    /**
     * It uses onSurface at 0.6 alpha, slightly stronger than the 0.55 used by
     * AutoOpenCardLabels.laterLabel.
     */
    internal val laterLabel: @Composable RowScope.() -> Unit = {
        Text(
            "\u0644\u0627\u062d\u0642\u0627\u064b",
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f)
        )
    }
}
