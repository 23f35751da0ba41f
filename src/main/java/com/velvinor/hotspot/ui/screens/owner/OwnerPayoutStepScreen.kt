/* Placeholder until the owner onboarding area brings this screen: shows its title only. */
package com.velvinor.hotspot.ui.screens.owner

import androidx.compose.runtime.Composable
import com.velvinor.hotspot.ui.AuthUiState
import com.velvinor.hotspot.ui.AuthViewModel
import com.velvinor.hotspot.ui.screens.PlaceholderScreen

@Composable
fun OwnerPayoutStepScreen(state: AuthUiState, viewModel: AuthViewModel) {
    PlaceholderScreen("حساب استلام الأرباح")
}
