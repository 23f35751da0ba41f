/*
 * Supplies one fixed text label as a composable lambda that runs with a RowScope receiver, so it
 * can be passed straight into row-shaped content slots.
 */
package com.velvinor.hotspot.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object AutoOpenCardLabels {
    /**
     * The color is the theme's onSurface at 0.55 alpha, so the label follows whatever color scheme
     * MaterialTheme provides.
     */
    internal val laterLabel: @Composable RowScope.() -> Unit = {
        Text(
            "\u0644\u0627\u062d\u0642\u0627\u064b",
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.55f)
        )
    }
}
