/*
 * Renders a centred spinner as a list footer item, and starts loading more marketplace networks
 * whenever the footer is composed.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.velvinor.hotspot.ui.AuthUiState
import com.velvinor.hotspot.ui.AuthViewModel

@Composable
internal fun LazyItemScope.MarketplaceLoadingItem(state: AuthUiState, viewModel: AuthViewModel) {
    // Because the effect is keyed on the list size, it runs when the footer first enters
    // composition. It runs again each time the size changes while the footer stays visible, so a
    // batch growing the list from 20 to 40 items starts another load. An unchanged size does not
    // re-run it, and the footer leaving composition cancels a load still in progress.
    LaunchedEffect(state.marketplaceNetworks.size) {
        viewModel.loadMoreMarketplaceNetworks()
    }
    Box(modifier = Modifier.fillMaxWidth().padding(12.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(modifier = Modifier.size(22.dp), strokeWidth = 2.dp)
    }
}
