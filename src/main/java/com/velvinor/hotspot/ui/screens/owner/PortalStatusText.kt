/*
 * Renders a portal status line in bold 13sp text, with 12dp padding, in whatever colour the caller
 * passes.
 */
package com.velvinor.hotspot.ui.screens.owner

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * There is no fallback: the caller chooses both the text and its colour.
 */
@Composable
internal fun PortalStatusText(statusText: String, statusColor: Color) {
    Text(text = statusText, modifier = Modifier.padding(12.dp), color = statusColor, fontSize = 13.sp, fontWeight = FontWeight.Bold)
}
