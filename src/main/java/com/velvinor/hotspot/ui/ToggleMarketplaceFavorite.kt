/*
 * Flips a marketplace network's favorite flag on the server, then mirrors the change in the local
 * list.
 */
package com.velvinor.hotspot.ui

import com.velvinor.hotspot.data.model.MarketplaceNetwork

internal suspend fun AuthViewModel.toggleMarketplaceFavorite(network: MarketplaceNetwork) {
    if (!network.isFavorite) {
        marketplaceRepository.addFavorite(network.id)
    } else {
        marketplaceRepository.removeFavorite(network.id)
    }
    state = state.copy(
        marketplaceNetworks = state.marketplaceNetworks.map {
            if (it.id == network.id) it.copy(isFavorite = !network.isFavorite) else it
        }.let { networks ->
            if (state.marketplaceFavoritesOnly && network.isFavorite) {
                networks.filterNot { it.id == network.id }
            } else {
                networks
            }
        },
        error = null,
    )
}
