/*
 * Turns an optional per-item content-type function into an index-based one over the given list, or
 * returns null when none is given.
 */
package com.velvinor.hotspot.ui.screens

private fun <T> marketplaceNetworkContentType(contentType: ((T) -> Any?)?, items: List<T>): ((index: Int) -> Any?)? =
    contentType?.let { contentTypeOf -> { index -> contentTypeOf(items[index]) } }
