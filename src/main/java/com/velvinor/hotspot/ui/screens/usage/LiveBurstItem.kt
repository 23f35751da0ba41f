/*
 * Renders one entry of the live bursts list by index, passing the chosen burst with the shared
 * catalog and clock to LiveBurstRow.
 */
package com.velvinor.hotspot.ui.screens.usage

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.velvinor.hotspot.usage.AppCatalog
import com.velvinor.hotspot.usage.LiveBurst

internal data class LiveBurstItem(
    private val items: List<LiveBurst>,
    private val catalog: AppCatalog,
    private val clock: Long,
) {
    @Composable
    operator fun invoke(
        item: LazyItemScope,
        idx: Int,
    ) {
        // idx must lie within items; an index past the end throws.
        val burst = items[idx]
        LiveBurstRow(catalog, burst, clock)
    }
}
