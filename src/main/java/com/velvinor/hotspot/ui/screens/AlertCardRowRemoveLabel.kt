/*
 * Supplies the text of a remove control inside a Row, switching to a second fixed string that ends
 * in an ellipsis while removing is true.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.AlertCardRowRemoveLabel(
    removing: Boolean
) {
    Text(
        text = if (removing) "\u062c\u0627\u0631\u064d \u0627\u0644\u062d\u0630\u0641\u2026" else "\u062d\u0630\u0641",
        fontSize = 14.sp
    )
}
