/*
 * Renders one subscription network as a Compose row with an avatar, the name, an optional place
 * line, an unavailability reason, and a check icon when selected. The caller builds an instance
 * with the network, brand color, selection flag and color scheme, then calls Content from within
 * composition.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velvinor.hotspot.data.model.SubscriptionNetwork

internal class SubscriptionNetworkItemContent(
    private val network: SubscriptionNetwork,
    private val brand: Color,
    private val isSelected: Boolean,
    private val scheme: ColorScheme
) {
    @Composable
    fun Content() {
        Row(
            modifier = Modifier.padding(12.dp).then(if (network.available) Modifier else Modifier.alpha(0.55f)),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            NetworkAvatar(network.name, brand)
            Spacer(Modifier.width(12.dp))
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(network.name, color = scheme.onSurface, fontSize = 16.sp, fontWeight = FontWeight.Bold, maxLines = 1)
                val place = placeOf(network)
                // The placeOf result is shown only when it has non-whitespace text, so a blank
                // place adds no line.
                if (place.isNotBlank()) {
                    Text(place, color = scheme.onSurface.copy(alpha = 0.55f), fontSize = 13.sp, maxLines = 1)
                }
                if (!network.available) {
                    // A null reason falls back to a fixed Arabic default message, shown in red on
                    // up to two lines.
                    Text(network.unavailableReason ?: "غير متاحة حالياً", color = Color(0xFFC0392B), fontSize = 12.sp, maxLines = 2)
                }
            }
            if (isSelected) {
                Icon(Icons.Rounded.CheckCircle, contentDescription = "المختارة", tint = brand)
            }
        }
    }
}
