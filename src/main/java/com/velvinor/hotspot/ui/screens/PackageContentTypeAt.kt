/*
 * Adapts a per-package content-type function to an index-based one by looking each index up in
 * items.
 */
package com.velvinor.hotspot.ui.screens

import com.velvinor.hotspot.data.model.MarketplacePackage

private class PackageContentTypeAt(
    private val contentType: (MarketplacePackage) -> Any?,
    private val items: List<MarketplacePackage>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
