/*
 * Bundles the live tab's computed figures into one object that LazyColumn can take as its content
 * lambda; invoking it with the list scope draws the live list through liveTabListContent.
 */
package com.velvinor.hotspot.ui.screens.usage

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.State
import com.velvinor.hotspot.usage.AppCatalog
import com.velvinor.hotspot.usage.LiveSample
import com.velvinor.hotspot.usage.UsageMonitorViewModel
import com.velvinor.hotspot.usage.UsageUiState

/**
 * The muted field holds a colour's packed value as a Long, which liveTabListContent turns back
 * into a Color.
 */
class LiveTabList(
    val sample: LiveSample?,
    val peak: Long,
    val usage: State<UsageUiState>,
    val catalog: AppCatalog,
    val grand: Long,
    val clock: Long,
    val monitor: UsageMonitorViewModel,
    val muted: Long
) : Function1<LazyListScope, Unit> {
    /**
     * Passes every captured value plus the list scope to liveTabListContent, in that function's
     * parameter order.
     */
    override fun invoke(scope: LazyListScope) {
        liveTabListContent(sample, peak, usage, catalog, grand, clock, monitor, muted, scope)
    }
}
