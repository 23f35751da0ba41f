/*
 * Displays one platform order as two start-aligned lines: a bold heading with the package and
 * network, then a smaller line with the user's phone, total amount and status. The caller passes
 * in both colors.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.velvinor.hotspot.data.model.PlatformOrder

@Composable
internal fun AdminOrderContent(order: PlatformOrder, text: Color, muted: Color) {
    Text(
        "${order.packageName ?: ""} · ${order.networkName ?: ""}",
        fontWeight = FontWeight.Bold,
        fontSize = 15.sp,
        color = text,
        modifier = Modifier.fillMaxWidth(),
        textAlign = TextAlign.Start,
    )
    Spacer(Modifier.height(4.dp))
    // totalAmount and status are inserted with their default string form and get no null fallback.
    Text(
        "${order.userPhone ?: ""} · ${order.totalAmount} · ${order.status}",
        color = muted,
        fontSize = 13.sp,
        modifier = Modifier.fillMaxWidth(),
        textAlign = TextAlign.Start,
    )
}
