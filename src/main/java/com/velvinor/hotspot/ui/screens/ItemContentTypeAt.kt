/*
 * Turns an item-based content-type function into an index-based one via items[index]; an
 * out-of-range index throws.
 */
package com.velvinor.hotspot.ui.screens

import com.velvinor.hotspot.data.model.AdminTopupRequest

private class ItemContentTypeAt(
    private val contentType: (Any) -> Any?,
    private val items: List<AdminTopupRequest>,
) : ((Int) -> Any?) {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
