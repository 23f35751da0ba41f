/** Placeholder until the settings area brings this screen: shows its title (by mode) only. */
package com.velvinor.hotspot.ui.screens.settings

import androidx.compose.runtime.Composable
import com.velvinor.hotspot.config.AppConfig
import com.velvinor.hotspot.ui.AuthUiState
import com.velvinor.hotspot.ui.AuthViewModel
import com.velvinor.hotspot.ui.screens.PlaceholderScreen

@Composable
fun SettingsHubScreen(state: AuthUiState, config: AppConfig, viewModel: AuthViewModel, mode: HubMode = HubMode.Account) {
    PlaceholderScreen(if (mode == HubMode.Settings) "الإعدادات" else "حسابي")
}
