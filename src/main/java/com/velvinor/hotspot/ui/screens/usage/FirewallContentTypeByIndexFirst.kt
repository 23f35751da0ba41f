/*
 * Maps a lazy-list index to a content type by applying contentType to rows[i]; an index outside
 * rows throws.
 */
package com.velvinor.hotspot.ui.screens.usage

private class FirewallContentTypeByIndexFirst(
    private val contentType: ((Any?) -> Any?),
    private val rows: List<*>,
) : ((Int) -> Any?) {
    override fun invoke(i: Int): Any? = contentType(rows[i])
}
