/*
 * Lazy-list item content for one marketplace network: invoked per index, it looks the network up
 * in items and wraps MarketplaceNetworkRow in a Box with the appear modifier, wiring its toggle
 * and open callbacks to the view model.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.velvinor.hotspot.data.model.MarketplaceNetwork
import com.velvinor.hotspot.ui.AuthUiState
import com.velvinor.hotspot.ui.AuthViewModel
import com.velvinor.hotspot.ui.theme.appear

internal class MarketplaceNetworkItemContent(
    private val items: List<MarketplaceNetwork>,
    private val state: AuthUiState,
    private val viewModel: AuthViewModel,
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val network = items[index]
        Box(
            modifier = Modifier.appear(index = state.marketplaceNetworks.indexOf(network)),
            contentAlignment = Alignment.TopStart,
        ) {
            MarketplaceNetworkRow(
                network = network,
                onToggle = remember(viewModel, network) { toggleFavoriteAction(viewModel, network) },
                onOpen = remember(viewModel, network) { selectNetworkAction(viewModel, network) },
            )
        }
    }
}
