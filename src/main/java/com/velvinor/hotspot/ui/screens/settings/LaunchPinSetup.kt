package com.velvinor.hotspot.ui.screens.settings

import com.velvinor.hotspot.ui.AuthViewModel

/**
 * After a PIN is created at a payment: reads the PIN status back from the server, so the pad that
 * follows checks against the PIN just set.
 */
internal suspend fun launchPinSetup(viewModel: AuthViewModel) {
    viewModel.account.pinStatus()
}
