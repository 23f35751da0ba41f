package com.velvinor.hotspot.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Duration
import java.time.Instant

/** A small rounded label in [color] on a faint fill of the same colour (status, role, level). */
@Composable
fun AdminPill(text: String, color: Color) {
    Text(
        text,
        Modifier.clip(RoundedCornerShape(50)).background(color.copy(alpha = 0.16f)).padding(horizontal = 9.dp, vertical = 3.dp),
        color = color, fontSize = 11.5.sp, fontWeight = FontWeight.Bold, maxLines = 1,
    )
}

/** An amount as the admin screens show it: 12500 → "12,500.00"; text that isn't a number stays as it is. */
internal fun adminMoney(value: String?): String =
    value?.toDoubleOrNull()?.let { String.format("%,.2f", it) } ?: value.orEmpty()

/** How long ago [iso] was ("قبل 5 دقيقة"), or null when it can't be read. */
internal fun adminAgo(iso: String?): String? {
    val at = runCatching { Instant.parse(iso) }.getOrNull() ?: return null
    val minutes = Duration.between(at, Instant.now()).toMinutes().coerceAtLeast(0)
    return when {
        minutes < 1 -> "الآن"
        minutes < 60 -> "قبل $minutes دقيقة"
        minutes < 24 * 60 -> "قبل ${minutes / 60} ساعة"
        else -> "قبل ${minutes / (24 * 60)} يوم"
    }
}
