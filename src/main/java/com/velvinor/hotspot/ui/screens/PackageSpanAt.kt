/*
 * Adapts a per-package span function to the grid's index-based span callback, passing the span
 * scope through unchanged and resolving each index against items, so items must line up with the
 * grid's indices.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.velvinor.hotspot.data.model.MarketplacePackage

private class PackageSpanAt(
    private val span: (LazyGridItemSpanScope, MarketplacePackage) -> GridItemSpan,
    private val items: List<MarketplacePackage>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = span(scope, items[index])
}
