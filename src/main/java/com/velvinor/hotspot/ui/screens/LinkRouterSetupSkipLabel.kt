/*
 * Renders one fixed label in the muted color given at construction; its RowScope receiver means it
 * can only be called inside a row.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private class LinkRouterSetupSkipLabel(
    private val muted: Color,
) {
    @Composable
    operator fun RowScope.invoke() {
        Text("لاحقاً", color = muted)
    }
}
