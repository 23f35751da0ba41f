/*
 * A content-type function that returns null for every row, whatever the row holds.
 */
package com.velvinor.hotspot.ui.screens.usage

import com.velvinor.hotspot.usage.UsageRow

object AppsTabNullContentType : Function1<UsageRow, Nothing?> {
    override fun invoke(row: UsageRow): Nothing? {
        return null
    }
}
