/*
 * Renders one entry of the usage overview's per-app list for a lazy list. It reads the UsageRow at
 * the given position and passes UsageAppRow the row's label, its formatted byte total, a bar
 * fraction measured against the peak, its share of the grand total and a click handler.
 */
package com.velvinor.hotspot.ui.screens.usage

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.velvinor.hotspot.usage.AppCatalog
import com.velvinor.hotspot.usage.UsageMonitorViewModel
import com.velvinor.hotspot.usage.UsageRow
import com.velvinor.hotspot.usage.formatBytes

internal class OverviewItemContent(
    private val items: List<UsageRow>,
    private val appCatalog: AppCatalog,
    private val peak: Long,
    private val monitor: UsageMonitorViewModel,
    private val grandTotal: Long,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, idx: Int) {
        val r = items[idx]
        // The fraction divides by peak only when peak is positive, so an empty or all-zero list
        // draws empty bars; with peak 200 and a row of 50 bytes it is 0.25. The click handler is
        // remembered per monitor and row.
        UsageAppRow(
            appCatalog = appCatalog,
            uid = r.uid,
            label = r.label,
            valueText = formatBytes(r.totalBytes),
            fraction = if (peak > 0) r.totalBytes.toFloat() / peak else 0f,
            onClick = remember(monitor, r) { OpenAppClick(monitor, r) },
            index = idx + 4,
            shareText = shareText(r.totalBytes, grandTotal),
        )
    }
}
