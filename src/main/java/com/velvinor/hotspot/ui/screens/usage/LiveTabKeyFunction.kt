/*
 * Turns a per-row key lambda into an index lookup over items.
 */
package com.velvinor.hotspot.ui.screens.usage

import com.velvinor.hotspot.usage.LiveRow

private data class LiveTabKeyFunction(
    private val key: (LiveRow) -> Any,
    private val items: List<LiveRow>,
) : (Int) -> Any {
    override fun invoke(idx: Int): Any = key(items[idx])
}
