/*
 * Supplies one fixed text label as a composable lambda for RowScope slots.
 */
package com.velvinor.hotspot.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

object ReceiptViewerLabels {
    /**
     * White and 16sp are set here rather than inherited, so the label stays white whatever content
     * color surrounds it.
     */
    internal val closeLabel: @Composable RowScope.() -> Unit = {
        Text(
            "\u0625\u063a\u0644\u0627\u0642",
            color = Color.White,
            fontSize = 16.sp
        )
    }
}
