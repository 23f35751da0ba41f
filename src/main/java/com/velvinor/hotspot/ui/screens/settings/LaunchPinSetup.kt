package com.velvinor.hotspot.ui.screens.settings

import com.velvinor.hotspot.ui.AuthViewModel

/**
 * After a PIN is created at a payment. The gate goes on to the pad by itself (it sets hasPin), and
 * nothing in the app keeps the PIN's status, so there is nothing left to do here yet.
 */
internal suspend fun launchPinSetup(viewModel: AuthViewModel) = Unit
