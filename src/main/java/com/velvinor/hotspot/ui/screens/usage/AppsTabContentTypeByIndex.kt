/*
 * Adapts a per-row content-type function into an index lookup that fetches the row from items at
 * that position.
 */
package com.velvinor.hotspot.ui.screens.usage

import com.velvinor.hotspot.usage.UsageRow

class AppsTabContentTypeByIndex(
    private val contentType: Function1<UsageRow, Any?>,
    private val items: List<UsageRow>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType.invoke(items.get(index))
    }
}
