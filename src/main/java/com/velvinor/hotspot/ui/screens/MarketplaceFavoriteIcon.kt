/*
 * Draws the favorite heart for a marketplace network: a filled, brand-tinted heart when isFavorite
 * is true, and an outlined heart in onSurface at 45% alpha otherwise.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.FavoriteBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import com.velvinor.hotspot.data.model.MarketplaceNetwork

@Composable
internal fun MarketplaceFavoriteIcon(network: MarketplaceNetwork) {
    // The content description names the action a tap would take, not the current state: "Remove
    // from favorites" when favorited, "Add to favorites" when not.
    Icon(
        imageVector = if (network.isFavorite) Icons.Rounded.Favorite else Icons.Rounded.FavoriteBorder,
        contentDescription = if (network.isFavorite) "إزالة من المفضلة" else "إضافة إلى المفضلة",
        tint = if (network.isFavorite) MarketplaceBrand() else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.45f)
    )
}
