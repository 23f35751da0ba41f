/*
 * Shows the label for a password visibility toggle in the brand colour, reading passwordVisible
 * without changing it: "إخفاء" while it is true, "إظهار" otherwise.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

@Composable
fun RowScope.NextRouterPasswordToggleText(brand: Color, passwordVisible: MutableState<Boolean>) {
    Text(
        text = if (passwordVisible.value) "إخفاء" else "إظهار",
        color = brand,
        fontSize = 13.sp
    )
}
