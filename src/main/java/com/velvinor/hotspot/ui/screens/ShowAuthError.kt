package com.velvinor.hotspot.ui.screens

import com.velvinor.hotspot.ui.AuthViewModel

// Forwards an error message to the view model.
private class ShowAuthError(private val viewModel: AuthViewModel) : (String) -> Unit {
    /**
     * Lets the view model's error display be passed where a (String) -> Unit is expected.
     */
    override fun invoke(message: String) { viewModel.showError(message) }
}
