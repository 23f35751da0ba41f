/*
 * Lazy-grid item content for one marketplace package: invoked per index, it takes the package from
 * items and shows MarketplacePackageCard inside a Box with the appear modifier, sending selection
 * to the view model through SelectMarketplacePackageAction.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.velvinor.hotspot.data.model.MarketplacePackage
import com.velvinor.hotspot.ui.AuthUiState
import com.velvinor.hotspot.ui.AuthViewModel
import com.velvinor.hotspot.ui.theme.appear

internal class MarketplacePackageGridItemContent(
    private val items: List<MarketplacePackage>,
    private val state: AuthUiState,
    private val viewModel: AuthViewModel,
) : @Composable (LazyGridItemScope, Int) -> Unit {

    @Composable
    override fun invoke(scope: LazyGridItemScope, index: Int) {
        val networkPackage = items[index]
        Box(
            modifier = Modifier.appear(index = index),
            contentAlignment = Alignment.TopStart,
        ) {
            MarketplacePackageCard(
                networkPackage = networkPackage,
                onSelect = remember(viewModel, networkPackage) { SelectMarketplacePackageAction(viewModel, networkPackage) },
            )
        }
    }
}
