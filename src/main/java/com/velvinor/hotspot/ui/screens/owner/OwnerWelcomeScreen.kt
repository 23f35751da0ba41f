/* Placeholder until the owner onboarding area brings this screen: shows its title only. */
package com.velvinor.hotspot.ui.screens.owner

import androidx.compose.runtime.Composable
import com.velvinor.hotspot.ui.AuthViewModel
import com.velvinor.hotspot.ui.screens.PlaceholderScreen

@Composable
fun OwnerWelcomeScreen(viewModel: AuthViewModel) {
    PlaceholderScreen("مرحباً بك")
}
