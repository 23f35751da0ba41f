/*
 * Draws the item at index i by casting rows[i] to UsageRow and passing it to rowFor. Any other
 * element type throws ClassCastException.
 */
package com.velvinor.hotspot.ui.screens.usage

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.velvinor.hotspot.usage.UsageRow

private class FirewallRowContentSecond(
    private val rows: List<*>,
    private val rowFor: @Composable (UsageRow) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) =
        rowFor(rows[i] as UsageRow)
}
