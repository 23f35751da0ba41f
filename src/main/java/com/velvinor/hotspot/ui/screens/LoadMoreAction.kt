/*
 * Wraps the view model's loadMoreMarketplaceNetworks call in a suspend lambda that can be passed
 * as a callback.
 */
package com.velvinor.hotspot.ui.screens

import com.velvinor.hotspot.ui.AuthViewModel

private fun loadMoreAction(viewModel: AuthViewModel): suspend () -> Unit =
    { viewModel.loadMoreMarketplaceNetworks() }
