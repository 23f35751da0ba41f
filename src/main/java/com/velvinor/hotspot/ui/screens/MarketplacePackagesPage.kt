/*
 * Shows the packages of the selected marketplace network as a two-column lazy grid. The page reads
 * the list and the network title from AuthUiState, and it draws each cell with the builder that
 * MarketplacePackageGridItemContent returns. MarketplacePackageCard decides from stock and status
 * whether a package can be bought. It shows the package's data, validity, price and stock, and an
 * unavailable card ignores taps. payPrice uses the sale price for a reseller price; otherwise it
 * uses the customer price, falling back to the sale price when that is null. currencyName turns
 * YER into the riyal word.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.velvinor.hotspot.data.model.MarketplacePackage
import com.velvinor.hotspot.data.model.packageDataLabel
import com.velvinor.hotspot.data.model.packageValidityLabel
import com.velvinor.hotspot.ui.AuthUiState
import com.velvinor.hotspot.ui.AuthViewModel

/** The chosen network's packages, two to a row. */
@Composable
internal fun MarketplacePackagesPage(state: AuthUiState, viewModel: AuthViewModel) {
    // The empty check, the item count and the key lookups all use this one list, so they cannot
    // disagree within a composition.
    val packages = state.marketplacePackages
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // With no network selected, orEmpty gives a blank title rather than the text "null".
        Text(state.selectedMarketplaceNetwork?.name.orEmpty(), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        // An empty list always shows the loading text, and the grid below still composes with zero
        // items.
        if (packages.isEmpty()) Text("جاري تحميل الباقات...", color = MaterialTheme.colorScheme.onSurfaceVariant)
        // The builder is created once, outside the grid, and is then called with each cell's item
        // scope and index.
        val card = MarketplacePackageGridItemContent(packages, state, viewModel)
        // The weight gives the self-scrolling grid the column's leftover height, which a lazy grid
        // needs because it must have a bounded height.
        LazyVerticalGrid(
            columns = GridCells.Fixed(2),
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The key ties each cell's state to its package rather than its position, so keys must
            // be distinct; a lazy grid rejects duplicate keys.
            items(count = packages.size, key = { MarketplacePackageIdKey(packages[it]) }) { card(this, it) }
        }
    }
}

/** A package with its limits, price and stock; one that can't be bought is greyed and not clickable. */
@Composable
internal fun MarketplacePackageCard(networkPackage: MarketplacePackage, onSelect: () -> Unit) {
    // Both conditions must hold: at least one card left and a status of exactly "active". For
    // example, 5 in stock with status "paused" is unavailable.
    val available = networkPackage.availableQuantity > 0 && networkPackage.status == "active"
    // With enabled false, the Card ignores taps, so onSelect is never called for an unavailable
    // package.
    Card(onClick = onSelect, enabled = available, modifier = Modifier.fillMaxWidth()) {
        Column(
            Modifier.fillMaxWidth().padding(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // The helper returns a composable lambda that is invoked at once. It is given the
            // availability so it can style the name.
            MarketplacePackageNameText(networkPackage, available).invoke()
            Text(packageDataLabel(networkPackage.dataAmount, networkPackage.dataUnit))
            Text(
                packageValidityLabel(networkPackage.validityValue, networkPackage.validityUnit),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // For example, a reseller package with salePrice "500" in YER reads "500 ريال".
            Text(
                "${networkPackage.payPrice()} ${currencyName(networkPackage.currency)}",
                fontWeight = FontWeight.Bold,
            )
            // The sold-out text appears whenever the card is unavailable, which includes a package
            // that still has stock but is not active.
            Text(
                if (available) "متوفر ${networkPackage.availableQuantity}" else "نفدت الكمية",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/** What one card costs the buyer: a point of sale pays its own price, a customer the customer price. */
internal fun MarketplacePackage.payPrice(): String = if (isResellerPrice) salePrice else customerPrice ?: salePrice

/** YER reads as riyal; another currency shows its code. */
internal fun currencyName(code: String): String = if (code == "YER") "ريال" else code
