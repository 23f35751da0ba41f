package com.velvinor.hotspot.ui.screens.usage

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.velvinor.hotspot.usage.AppCatalog
import com.velvinor.hotspot.usage.UsageBucket
import com.velvinor.hotspot.usage.UsageCardChoice
import com.velvinor.hotspot.usage.UsageMonitorViewModel
import com.velvinor.hotspot.usage.UsageRow
import com.velvinor.hotspot.usage.UsageUiState

class OverviewTabList(
    val items: List<UsageRow>,
    val monitor: UsageMonitorViewModel,
    val peak: Long,
    val choice: UsageCardChoice?,
    val usage: State<UsageUiState>,
    val pickingRange: MutableState<Boolean>,
    val busiestBytes: Long,
    val busiest: UsageBucket?,
    val hourly: Boolean,
    val elapsed: Int,
    val rows: List<UsageRow>,
    val catalog: AppCatalog,
    val grand: Long
) : Function1<LazyListScope, Unit> {
    /**
     * Arguments are passed by position; peak, busiestBytes and grand are all Long and items and
     * rows are both lists, so swapping them would still compile but show the wrong figures.
     */
    override fun invoke(scope: LazyListScope) {
        overviewTabListContent(items, monitor, peak, choice, usage, pickingRange, busiestBytes, busiest, hourly, elapsed, rows, catalog, grand, scope)
    }
}
