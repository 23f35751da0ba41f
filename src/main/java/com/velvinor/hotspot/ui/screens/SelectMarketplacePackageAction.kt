/*
 * Click action bound to one package and the view model, and each invocation calls
 * selectMarketplacePackage with that package.
 */
package com.velvinor.hotspot.ui.screens

import com.velvinor.hotspot.data.model.MarketplacePackage
import com.velvinor.hotspot.ui.AuthViewModel

internal class SelectMarketplacePackageAction(
    private val viewModel: AuthViewModel,
    private val networkPackage: MarketplacePackage,
) : () -> Unit {
    override fun invoke() {
        viewModel.selectMarketplacePackage(networkPackage)
    }
}
