/*
 * Picks one marketplace page composable for the given MarketplaceStage and shows it, handing every
 * page the same shared state and view model so all stages read and update one purchase flow. Only
 * the success page also receives the app config.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import com.velvinor.hotspot.config.AppConfig
import com.velvinor.hotspot.ui.AuthUiState
import com.velvinor.hotspot.ui.AuthViewModel
import com.velvinor.hotspot.ui.MarketplaceStage

internal class MarketplacePurchaseStageContent(
    private val state: AuthUiState,
    private val viewModel: AuthViewModel,
    private val config: AppConfig,
) {
    @Composable
    fun Content(animatedContentScope: AnimatedContentScope, stage: MarketplaceStage) {
        when (stage) {
            MarketplaceStage.Networks -> MarketplaceNetworksPage(state, viewModel)
            MarketplaceStage.Packages -> MarketplacePackagesPage(state, viewModel)
            MarketplaceStage.Confirmation -> MarketplaceConfirmationPage(state, viewModel)
            // Success is the only stage that needs config, so it is passed in here and to no other
            // page.
            MarketplaceStage.Success -> MarketplaceSuccessPage(state, config, viewModel)
            MarketplaceStage.History -> MarketplaceHistoryPage(state, viewModel)
        }
    }
}
