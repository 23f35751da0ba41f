package com.velvinor.hotspot.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** One row of an accounting sheet: the label, and its value with an optional line under it; a [primary] value stands out. */
@Composable
internal fun AccRow(label: String, value: String, sub: String? = null, primary: Boolean = false) {
    Row(Modifier.fillMaxWidth().padding(vertical = 7.dp), Arrangement.spacedBy(12.dp), Alignment.Top) {
        Text(label, Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.65f), fontSize = 14.sp)
        Column(horizontalAlignment = Alignment.End) {
            Text(
                value,
                color = if (primary) MaterialTheme.colorScheme.primary else Color.Unspecified,
                fontSize = if (primary) 17.sp else 14.sp,
                fontWeight = if (primary) FontWeight.Black else FontWeight.SemiBold,
            )
            sub?.let { Text(it, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.55f), fontSize = 12.sp) }
        }
    }
}

/** The thin line between two [AccRow]s. */
@Composable
internal fun AccDivider() = HorizontalDivider(color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.08f))
