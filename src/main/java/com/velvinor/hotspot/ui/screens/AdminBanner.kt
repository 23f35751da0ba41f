package com.velvinor.hotspot.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** A message above a section's content, tinted with [color]. */
@Composable
fun AdminBanner(message: String, color: Color) {
    Surface(
        Modifier.fillMaxWidth().padding(bottom = 10.dp),
        shape = RoundedCornerShape(14.dp),
        color = color.copy(alpha = 0.12f),
    ) { AdminBannerText(message, color)() }
}
