/*
 * Holds the MarketplaceNetwork id property reference, for use as a per-item key function.
 */
package com.velvinor.hotspot.ui.screens

import com.velvinor.hotspot.data.model.MarketplaceNetwork

private val marketplaceNetworkId = MarketplaceNetwork::id
