package com.velvinor.hotspot.ui.screens

import com.velvinor.hotspot.data.model.MarketplacePackage

/**
 * Maps a grid index to the key of the package at that index.
 */
private class PackageKeyAt(
    private val key: (MarketplacePackage) -> Any,
    private val items: List<MarketplacePackage>,
) : (Int) -> Any {
    /**
     * Index must be within items, or the list lookup throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
