/*
 * Builds a click callback that selects the given marketplace network in the view model; nothing
 * happens until the callback is invoked.
 */
package com.velvinor.hotspot.ui.screens

import com.velvinor.hotspot.data.model.MarketplaceNetwork
import com.velvinor.hotspot.ui.AuthViewModel

internal fun selectNetworkAction(viewModel: AuthViewModel, network: MarketplaceNetwork): () -> Unit =
    { viewModel.selectMarketplaceNetwork(network) }
