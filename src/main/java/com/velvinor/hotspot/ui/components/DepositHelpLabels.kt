/*
 * Supplies one bold 15sp fixed text label as a composable lambda for slots that run with a
 * RowScope receiver.
 */
package com.velvinor.hotspot.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

object DepositHelpLabels {
    internal val gotItLabel: @Composable RowScope.() -> Unit = {
        Text(
            "\u0641\u0647\u0645\u062a",
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
