/* Placeholder until the wallet area brings this screen: shows its title only. */
package com.velvinor.hotspot.ui.screens

import androidx.compose.runtime.Composable
import com.velvinor.hotspot.ui.AuthUiState
import com.velvinor.hotspot.ui.AuthViewModel

@Composable
fun TransferScreen(state: AuthUiState, viewModel: AuthViewModel) {
    PlaceholderScreen("تحويل رصيد")
}
