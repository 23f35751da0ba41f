/*
 * Runs the whole card purchase on one screen, switching on state.marketplaceStage through
 * networks, packages, confirmation, success and history. The header takes its title from
 * stageTitle and shows the history icon only on the network stage. AnimatedContent animates
 * between stages and draws each through the object from MarketplacePurchaseStageContent. Both the
 * system back and the header's back call marketplaceBack, which steps through the stages. While
 * state.isLoading is true, LoadingOverlay covers the screen and takes every tap.
 */
package com.velvinor.hotspot.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.History
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.velvinor.hotspot.config.AppConfig
import com.velvinor.hotspot.ui.AuthUiState
import com.velvinor.hotspot.ui.AuthViewModel
import com.velvinor.hotspot.ui.MarketplaceStage

/** Buying a card: network, package, confirmation and payment, the cards bought; and the purchase history. */
@Composable
fun PurchaseCardScreen(state: AuthUiState, config: AppConfig, viewModel: AuthViewModel) {
    // Back steps through the stages before it leaves the screen.
    BackHandler { viewModel.marketplaceBack() }
    // This object draws the body of whichever stage AnimatedContent asks for.
    val content = MarketplacePurchaseStageContent(state, viewModel, config)
    // A Box is used so the overlay, composed last, lies over the whole column.
    Box(Modifier.fillMaxSize()) {
        Column(
            Modifier.fillMaxSize().statusBarsPadding().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The weight lets the top bar take the row's width less the history icon, when the
                // icon is shown.
                Box(Modifier.weight(1f)) {
                    DetailTopBar(stageTitle(state.marketplaceStage), viewModel::marketplaceBack)
                }
                // The history entry point exists only on the network stage.
                if (state.marketplaceStage == MarketplaceStage.Networks) {
                    IconButton(onClick = viewModel::openMarketplaceHistory) {
                        Icon(Icons.Rounded.History, contentDescription = "مشترياتي")
                    }
                }
            }
            // During a transition, the lambda runs for both the outgoing and the incoming stage.
            // Each call passes its own stage and the animation scope to Content.
            AnimatedContent(targetState = state.marketplaceStage, label = "marketplace") { stage ->
                content.Content(this, stage)
            }
        }
        // The overlay must be the Box's last child so that it draws above, and blocks taps to,
        // everything before it.
        if (state.isLoading) LoadingOverlay()
    }
}

/**
 * The when has no else, so adding a MarketplaceStage value stops compilation until it is given a
 * title here.
 */
private fun stageTitle(stage: MarketplaceStage): String = when (stage) {
    MarketplaceStage.Networks -> "شراء كرت"
    MarketplaceStage.Packages -> "اختر الباقة"
    MarketplaceStage.Confirmation -> "تأكيد الشراء"
    MarketplaceStage.Success -> "كروتك"
    MarketplaceStage.History -> "سجل المشتريات"
}
