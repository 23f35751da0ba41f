/* Placeholder until the owner console area brings this screen: shows its title only. */
package com.velvinor.hotspot.ui.screens

import androidx.compose.runtime.Composable
import com.velvinor.hotspot.config.AppConfig
import com.velvinor.hotspot.ui.AuthUiState
import com.velvinor.hotspot.ui.AuthViewModel

@Composable
fun NetworkInventoryScreen(state: AuthUiState, config: AppConfig, viewModel: AuthViewModel) {
    PlaceholderScreen("مخزون الكروت")
}
