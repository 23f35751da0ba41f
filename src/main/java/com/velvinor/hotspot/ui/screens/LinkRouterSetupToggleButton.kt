/*
 * Draws a text button that flips a shared visibility flag, with a label that follows the flag's
 * current value.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

private class LinkRouterSetupToggleButton(
    private val passwordVisible: MutableState<Boolean>,
    private val brand: Color,
) {
    @Composable
    operator fun invoke() {
        // Writing to the MutableState recomposes this button and every other reader of the same
        // flag, so the label swaps right after each tap.
        TextButton(onClick = { passwordVisible.value = !passwordVisible.value }) {
            Text(
                text = if (passwordVisible.value) "إخفاء" else "إظهار",
                color = brand,
                fontSize = 13.sp,
            )
        }
    }
}
