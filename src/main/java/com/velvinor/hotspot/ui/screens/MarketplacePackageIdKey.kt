/*
 * Key selector for package grid items that returns each package's id.
 */
package com.velvinor.hotspot.ui.screens

import com.velvinor.hotspot.data.model.MarketplacePackage

internal object MarketplacePackageIdKey : (MarketplacePackage) -> String {
    override fun invoke(marketplacePackage: MarketplacePackage): String = marketplacePackage.id
}
