/*
 * Maps a list index to the key of items[index]; an out-of-range index throws.
 */
package com.velvinor.hotspot.ui.screens

import com.velvinor.hotspot.data.model.AdminTopupRequest

private class ItemKeyAt(private val key: (Any) -> Any?, private val items: List<AdminTopupRequest>) :
    ((Int) -> Any?) {
    override fun invoke(index: Int): Any? = key(items[index])
}
