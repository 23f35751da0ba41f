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
    val expanded: MutableState<Boolean>,
    val total: Long,
    val bucket: UsageBucket?,
    val isSelected: Boolean,
    val index: Int,
    val rows: List<UsageRow>,
    val catalog: AppCatalog,
    val grand: Long
) : Function1<LazyListScope, Unit> {
    /**
     * Arguments are passed by position; peak, total and grand are all Long and items and rows are
     * both lists, so swapping them would still compile but show the wrong figures.
     */
    override fun invoke(scope: LazyListScope) {
        appsTabListContent(items, monitor, peak, choice, usage, expanded, total, bucket, isSelected, index, rows, catalog, grand, scope)
    }
}
