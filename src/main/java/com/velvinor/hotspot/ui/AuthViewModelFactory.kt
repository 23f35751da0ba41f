/*
 * Builds the AuthViewModel from the AppContainer's repositories, config and app context, for
 * ViewModelProvider.
 */
package com.velvinor.hotspot.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.velvinor.hotspot.di.AppContainer

class AuthViewModelFactory(
    private val container: AppContainer,
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // A request for any other ViewModel class reaches the IllegalArgumentException below.
        if (modelClass.isAssignableFrom(AuthViewModel::class.java)) {
            return AuthViewModel(
                container.authRepository,
                container.hotspotRepository,
                container.marketplaceRepository,
                container.walletRepository,
                container.locationsRepository,
                container.pppoeRepository,
                container.platformAdminRepository,
                container.config,
                container.appContext,
            ) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class ${modelClass.name}")
    }
}
