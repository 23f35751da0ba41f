/* Placeholder until the owner console area brings this screen: shows its title only. */
package com.velvinor.hotspot.ui.screens.owner

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import com.velvinor.hotspot.config.AppConfig
import com.velvinor.hotspot.ui.AuthUiState
import com.velvinor.hotspot.ui.AuthViewModel
import com.velvinor.hotspot.ui.screens.PlaceholderScreen

@Composable
fun OwnerConsoleScreen(
    state: AuthUiState,
    config: AppConfig,
    viewModel: AuthViewModel,
    content: @Composable (tab: OwnerTab, contentPadding: PaddingValues) -> Unit,
) {
    // The console shell and its tabs come with the owner console; until then [content] is not drawn.
    PlaceholderScreen("لوحة صاحب الشبكة")
}
