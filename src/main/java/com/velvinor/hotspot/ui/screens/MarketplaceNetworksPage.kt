/*
 * Lists the networks held in `state.marketplaceNetworks`, with a search field and a pair of chips
 * that switch between all networks and favourites. The search text and the chip choice are sent to
 * the view model; this page does not filter the list itself. Networks load once when the page
 * first appears with an empty list. The rows are built by `MarketplaceNetworkItemContent`, and an
 * extra last item is added while `marketplaceHasMore` is true. `MarketplaceNetworkRow` draws one
 * network, with separate taps for opening it and for the favourite heart.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.velvinor.hotspot.data.model.MarketplaceNetwork
import com.velvinor.hotspot.ui.AuthUiState
import com.velvinor.hotspot.ui.AuthViewModel
import com.velvinor.hotspot.ui.components.AppTextField
import com.velvinor.hotspot.ui.components.FavoritesHint

/** The networks that sell cards: search, all or favourites only, and the next page as the list ends. */
@Composable
internal fun MarketplaceNetworksPage(state: AuthUiState, viewModel: AuthViewModel) {
    val networks = state.marketplaceNetworks
    // The `Unit` key runs this once while the page stays in composition, and only when no networks
    // are held yet, so returning to a loaded list does not refetch it.
    LaunchedEffect(Unit) { if (networks.isEmpty()) viewModel.refreshMarketplaceNetworks() }
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        AppTextField(state.marketplaceSearch, viewModel::setMarketplaceSearch, "ابحث عن شبكة")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The two chips act as a radio pair: exactly one is selected, from the single
            // `marketplaceFavoritesOnly` flag.
            FilterChip(
                selected = !state.marketplaceFavoritesOnly,
                onClick = { viewModel.setMarketplaceFavoritesOnly(false) },
                label = { Text("كل الشبكات") },
            )
            FilterChip(
                selected = state.marketplaceFavoritesOnly,
                onClick = { viewModel.setMarketplaceFavoritesOnly(true) },
                label = { Text("المفضلة") },
            )
        }
        if (state.marketplaceFavoritesOnly) FavoritesHint(MarketplaceBrand())
        // The empty message depends on the mode, so an empty favourites list reads differently
        // from a search with no results.
        if (networks.isEmpty()) {
            Text(
                if (state.marketplaceFavoritesOnly) "ما عندك شبكات في المفضلة." else "ما لقينا شبكات.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // The row builder is made once per composition and called for each index with the list's
        // item scope as its receiver.
        val row = MarketplaceNetworkItemContent(networks, state, viewModel)
        LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Rows are keyed by network id, so ids must be unique in the list.
            items(count = networks.size, key = { networks[it].id }) { row(this, it) }
            // As a lazy item, this last entry is composed only when the user scrolls to the end of
            // the list.
            if (state.marketplaceHasMore) item { MarketplaceLoadingItem(state, viewModel) }
        }
    }
}

/** One network: tapping it opens its packages; the heart adds or removes the favourite. */
@Composable
internal fun MarketplaceNetworkRow(network: MarketplaceNetwork, onToggle: () -> Unit, onOpen: () -> Unit) {
    // The whole card opens the network; the heart's `IconButton` takes its own clicks, so toggling
    // a favourite does not open the network.
    Card(Modifier.fillMaxWidth().clickable(onClick = onOpen)) {
        // The row has no end padding, so the heart button sits at the card's end edge.
        Row(Modifier.padding(start = 16.dp, top = 12.dp, bottom = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(network.name, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                Text(
                    listOfNotNull(network.districtName, "${network.packageCount} باقة").joinToString(" · "),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Only the exact string "active" counts as active; any other status value, including
            // another letter case, is shown as not active.
            MarketplaceNetworkStatus(network, active = network.status == "active")
            IconButton(onClick = onToggle) { MarketplaceFavoriteIcon(network) }
        }
    }
}
