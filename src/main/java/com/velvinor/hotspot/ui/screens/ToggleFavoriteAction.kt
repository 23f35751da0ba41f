/*
 * Builds a click callback that asks the view model to toggle the favorite state of the captured
 * network when invoked.
 */
package com.velvinor.hotspot.ui.screens

import com.velvinor.hotspot.data.model.MarketplaceNetwork
import com.velvinor.hotspot.ui.AuthViewModel

internal fun toggleFavoriteAction(viewModel: AuthViewModel, network: MarketplaceNetwork): () -> Unit =
    { viewModel.toggleMarketplaceFavorite(network) }
