/* Placeholder until the owner console area brings this screen: shows the resellers page only. */
package com.velvinor.hotspot.ui.screens.owner

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.velvinor.hotspot.config.AppConfig
import com.velvinor.hotspot.ui.AuthUiState
import com.velvinor.hotspot.ui.AuthViewModel

@Composable
fun OwnerConsoleScreen(
    state: AuthUiState,
    config: AppConfig,
    viewModel: AuthViewModel,
    content: @Composable (tab: OwnerTab, contentPadding: PaddingValues) -> Unit,
) {
    // The console shell and its tabs come with the owner console; until then only its resellers
    // tab is drawn, and [content] is not.
    Column(Modifier.statusBarsPadding().verticalScroll(rememberScrollState()).padding(16.dp)) { ResellersPage(viewModel) }
}
