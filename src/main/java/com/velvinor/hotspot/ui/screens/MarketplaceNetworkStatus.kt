/*
 * Shows a small status label for a marketplace network: "sales temporarily paused", "active" or
 * "inactive". The text is green only when the network is active.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velvinor.hotspot.data.model.MarketplaceNetwork

@Composable
internal fun MarketplaceNetworkStatus(network: MarketplaceNetwork, active: Boolean) {
    Text(
        text = when {
            // Paused sales is checked first, so a paused network that is also active shows the
            // paused label. It still gets the green colour, because the colour check looks only at
            // active.
            network.salesPaused -> "البيع متوقف مؤقتاً"
            active -> "نشط"
            else -> "غير نشط"
        },
        modifier = Modifier.padding(horizontal = 9.dp, vertical = 3.dp),
        color = if (active) Color(0xFF0F7A51) else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.55f),
        fontWeight = FontWeight.SemiBold,
        fontSize = 11.sp
    )
}
