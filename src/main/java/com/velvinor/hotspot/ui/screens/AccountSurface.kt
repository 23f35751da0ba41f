package com.velvinor.hotspot.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** The colours of an account section: its icon accent, its text and its muted marks. */
class SettingsColors(val accent: Color, val text: Color, val muted: Color, val surface: Color, val border: Color)

/** A tappable rounded card in the account section's colours. */
@Composable
internal fun AccountSurface(onClick: () -> Unit, colors: SettingsColors, content: @Composable () -> Unit) {
    Surface(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(22.dp),
        color = colors.surface,
        border = BorderStroke(1.dp, colors.border),
        content = content,
    )
}
