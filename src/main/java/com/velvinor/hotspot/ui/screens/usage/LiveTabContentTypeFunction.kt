/*
 * Turns a per-row content-type lambda into an index lookup over items.
 */
package com.velvinor.hotspot.ui.screens.usage

import com.velvinor.hotspot.usage.LiveRow

private data class LiveTabContentTypeFunction(
    private val contentType: (LiveRow) -> Any?,
    private val items: List<LiveRow>,
) : (Int) -> Any? {
    override fun invoke(idx: Int): Any? = contentType(items[idx])
}
