/*
 * Turns an optional per-item key function into an index-based one over the list, or returns null
 * when none is given.
 */
package com.velvinor.hotspot.ui.screens

private fun <T> marketplaceNetworkItemKey(key: ((T) -> Any)?, items: List<T>): ((index: Int) -> Any)? =
    key?.let { keyOf -> { index -> keyOf(items[index]) } }
