/*
 * Adapts a per-row key function into an index lookup into items that yields lazy-list item keys.
 */
package com.velvinor.hotspot.ui.screens.usage

import com.velvinor.hotspot.usage.UsageRow

class AppsTabKeyByIndex(
    private val key: Function1<UsageRow, Any>,
    private val items: List<UsageRow>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key.invoke(items.get(index))
    }
}
